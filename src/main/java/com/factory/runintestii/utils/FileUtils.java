/*
 * Persists run-in test results in two ways: serialized objects in app-private storage, and
 * appended text lines under Constants.RUNIN_REPORT_PATH. reportSave and setItemResult update the
 * shared counters in ItemBaseActivity.runinReportMap. Neither writes that map itself; each
 * re-posts ItemBaseActivity.savaObjRunnable on the static handler, so repeated calls leave only
 * one pending save. readObject and saveObject do the serialization, and reportRead wraps
 * readObject with an empty-map fallback. setItemResult also appends the item's state lines and
 * finish time through saveStateReport and saveTestTime.
 */
package com.factory.runintestii.utils;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.content.Context;
import android.os.Handler;

import com.factory.runintestii.Constants;
import com.factory.runintestii.base.ItemBaseActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The utils of file(Save object,read object)
 *
 */
public class FileUtils {
	private static final String TAG = "FileUtils";
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that first loads
	 * this class, and posted runnables run on that thread.
	 */
	protected static Handler handler = new Handler();
	
	/**
	 * Orders Integer keys ascending by natural order, so setItemResult walks sub-item results by
	 * key.
	 */
	public static class mapKeyComParator implements Comparator<Integer>{

		@Override
		public int compare(Integer first, Integer second) {
			return first.compareTo(second);
		}
		
	}
	/**
	 * Delete a file according to the path.
	 * @param string
	 */
	public static void deleteFile(String string) {
		File file = new File(string);
		Log.d(TAG, "deleteFile :" + string);
		// A missing file is only logged; nothing is thrown either way.
		if(file.exists()){
			if(file.delete()){
				Log.d(TAG, "deleteFile success!");
			}else{
				Log.d(TAG, "deleteFile fail!");
			}
		} else {
			Log.d(TAG, "file not exist!");
		}
	}

	/**
	 * @param context
	 * @return the report map read from the file report.dat, or an empty map if none
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,ReportUtil> reportRead(Context context){
		
		Map<String,ReportUtil> rootTemp = (Map<String, ReportUtil>) readObject(context, "report.dat");
		// readObject returns null both when the file is absent and when deserialization fails, so
		// either case yields a fresh empty map.
		if (rootTemp == null) {
			Log.d(TAG, "reportSave(), report is null");
			rootTemp = new ConcurrentHashMap<String, ReportUtil>();
		}
		
		return rootTemp;
	}
	
	/**
	 * Save the report results according the item name to report.dat written in.
	 * @param key,the name of the item which run in
	 * @param value,true-pass,false-fail
	 * @param context,
	 */
	public static void reportSave(String key,boolean value,Context context){
		Log.d(TAG, "reportSave():report.dat, type="+key+", isPass="+value);

		// Each call counts one run; a failing run also counts one fail. Example: a fail then a
		// pass for the same key gives total=2, fail=1.
		if (ItemBaseActivity.runinReportMap.containsKey(key)) {
			ItemBaseActivity.runinReportMap.get(key).total += 1;
			if(!value)
				ItemBaseActivity.runinReportMap.get(key).fail += 1;
		}
		else {
			ReportUtil rootTemp = new ReportUtil();
			rootTemp.total = 1;
			rootTemp.fail = 0;
			if(!value)
				rootTemp.fail = 1;
			ItemBaseActivity.runinReportMap.put(key, rootTemp);
		}
		
		Log.d(TAG, "type="+key+", total="+ItemBaseActivity.runinReportMap.get(key).total+", fail="+ItemBaseActivity.runinReportMap.get(key).fail);

		// Removing before posting coalesces bursts of calls into one pending save, run on the next
		// handler loop pass.
		handler.removeCallbacks(ItemBaseActivity.savaObjRunnable);
		handler.post(ItemBaseActivity.savaObjRunnable);

	}
	/**
	 * Read the object that saved in  a File
	 * @param context
	 * @param fileName
	 * @return Object
	 * 
	 */
	public static  Object readObject(Context context, String fileName) {

		Object readObj = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			fis = context.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			readObj = ois.readObject();

			// Any exception, including a class-version mismatch, falls through to the null return
			// below.
			return readObj;
		} catch (FileNotFoundException fileNotFound) {
			Log.d(TAG, "readObject,FileNotFoundException");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "readObject,Exception");
			if (e instanceof InvalidClassException)
				Log.d(TAG, "readObject,InvalidClassException");
		} finally {
			if (ois != null && fis != null) {
				try {
					ois.close();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * @param context
	 * @param data,
	 * @param fileName
	 * 
	 * @return  boolean
	 */
	public static boolean saveObject(Context context, Serializable data,
			String fileName) {

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {

			// MODE_PRIVATE replaces any existing file rather than appending.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.flush();
			// Success is reported only after flush; the streams are still closed in finally.
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Exception,saveObject");
			e.printStackTrace();
			Log.e(TAG, e);
		} finally {

			// Each close has its own try, so a failure closing one stream still lets the other be
			// closed.
			try {
				oos.close();
			} catch (Exception ex) {

			}
			try {
				fos.close();
			} catch (Exception ex) {

			}
		}
		return false;
	}


	/**
	 *  Save the info of the report to report.txt,according the runin result of each item.
	 */
	public static void saveStateReport(String state)
	{
		// The timestamp goes after the last character, so for the newline-terminated text from
		// setItemResult it ends up on a line of its own.
		state += " " + ResultUtils.getCurrentTime();
		File stateFile = new File(Constants.RUNIN_REPORT_PATH + "/" + "report.txt");
		FileWriter filewriter = null;
		BufferedWriter writer = null;
		try{
		 // The second argument opens in append mode, so every call adds to the existing report.
		 filewriter = new FileWriter(stateFile,true);
		 writer = new BufferedWriter(filewriter);
		 writer.write(state);
		 writer.newLine();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
				if(filewriter!=null){
					filewriter.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 *  Save the test time of each item to test_time.txt
	 */
	public static void saveTestTime(final String time){
		Log.d(TAG,"saveTestTime:" + time);
		File stateFile = new File(Constants.RUNIN_REPORT_PATH + "/" + "test_time.txt");
		FileWriter filewriter = null;
		BufferedWriter writer = null;
		try{
			// Appends, like saveStateReport, so one line accumulates per call.
			filewriter = new FileWriter(stateFile,true);
			writer = new BufferedWriter(filewriter);
			writer.write(time);
			writer.newLine();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
				if(filewriter!=null){
					filewriter.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * Save the runin result and report
	 * @param tempMap
	 * @param id itemId
	 * @param subId subItemId
	 * @param name item name
	 * @param contextMainTest
	 */
	@SuppressWarnings("unchecked")
	public static void setItemResult(Map<Integer, Integer> tempMap ,int id,int subId,String name,Context contextMainTest){

		Log.d(TAG, "Test result = " + tempMap);
		
		// ResultUtils is updated before the local report counters and text are built.
		ResultUtils.setItemResultCtl(id,subId,tempMap);

		// Copying into a TreeMap fixes the iteration order by key regardless of tempMap's own
		// ordering.
		Map<Integer,Integer> endMap = new TreeMap<Integer, Integer>(new mapKeyComParator());
		endMap.putAll(tempMap);
		
		String reportName = name+":";

		String text = "";
		// Created empty on first sight so the increments below always find an entry.
		if(!ItemBaseActivity.runinReportMap.containsKey(name))
			ItemBaseActivity.runinReportMap.put(name, new ReportUtil());
		
		// States: 1 = start, 2 = fail, 3 = success, 4 = finish (not counted)
		for(Integer key:endMap.keySet()){
			
			// FINISH entries are skipped for counting but still produce a text line below.
			// Example: {3→PASS, 1→FAIL, 2→FINISH} iterates 1, 2, 3, adds total+2 and fail+1, and
			// builds "name:FAIL", "name:FINISH", "name:SUCESS".
			if(endMap.get(key) == ITEM_RESULT_FINISH){
				
			}else{
				ItemBaseActivity.runinReportMap.get(name).total += 1;
				if(endMap.get(key) == ITEM_RESULT_FAIL){
					ItemBaseActivity.runinReportMap.get(name).fail += 1;
				}
			}
			
			if(endMap.get(key) == 1){
				
				text = text + reportName + "START" + "\n";
				
			}else if(endMap.get(key) == ITEM_RESULT_FAIL){
				
				text = text + reportName + "FAIL" + "\n";
				
			}else if(endMap.get(key) == ITEM_RESULT_PASS){
				
				text = text + reportName + "SUCESS" + "\n";
				
			}else if(endMap.get(key) == ITEM_RESULT_FINISH){
				
				text = text + reportName + "FINISH" + "\n";
				
			}
		
		
		}
		handler.removeCallbacks(ItemBaseActivity.savaObjRunnable);
		// Unlike reportSave, the save is delayed one second, and each new call restarts that
		// delay.
		handler.postDelayed(ItemBaseActivity.savaObjRunnable,1 * 1000);

		saveStateReport(text);
		
		saveTestTime(name + "finish:" + ResultUtils.getCurrentTime());
	}
}
