/*
 * Checks the ADSP subsystem for crashes. onCreate calls recordCrash, which reads the kernel's
 * adsp_crash_num parameter with cat, adds it to the count kept in the runintest_pref preferences,
 * and notes that the node exists. HandleItemTest then reads those two preferences and stores one
 * pass or fail entry under num plus a finish entry under cycNum. Because the stored count is a
 * running sum, a non-zero total from an earlier run keeps failing later runs until the preference
 * is cleared.
 */
package com.factory.runintestii.item.reboot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.ProcessData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 子系统重启测试
 */
public class SubSystemRebootService extends ItemBackgroundService {

    private int num =0;

    /**
     * 执行 命令
     */
    public static String exec(String[] command) {
        // Output lines are joined with no separator. A non-zero exit code gives an empty string,
        // and any exception returns whatever was read so far.
        String result = "";
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            Process process = builder.start();
            // Stdout is read only after the process has exited.
            int ret = process.waitFor();
            Log.d("SubSystemRebootService","number=" + ret + "...value = " + process.exitValue());
            if(ret!=0){
                Log.d("SubSystemRebootService","error");
                return "";
            }
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(ir);
            String line = "";
            while((line = br.readLine()) != null) {
                result = result + line;

            }
            // Only the outer reader is closed; the process streams are not touched.
            br.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        } catch (Throwable t) {
            // 其他异常时返回已读取的结果
            return result;
        }
    }

    /**
     * 路径是否存在
     */
    public static boolean file_exists(String file_path) {
        File file = new File(file_path);
        return file.exists();
    }



    @Override
    protected void HandleItemTest() {
        try{

            SharedPreferences      mPrefs;
            int adsp_number;
            mPrefs = getSharedPreferences("runintest_pref", MODE_PRIVATE);
            // Default to 0 and false when the keys are absent, for example when recordCrash never
            // found the node.
            adsp_number = mPrefs.getInt(ProcessData.PREF_ADSP_CRASH_NUM,0);
            boolean adsp_exist = mPrefs.getBoolean(ProcessData.PREF_ADSP_PATH_EXISTS,false);

            if (adsp_exist){

                // Any non-zero cumulative count fails the item, while a zero count or a missing
                // node passes it.
                if (adsp_number!=0){
                    resultMap.put(num , ITEM_RESULT_FAIL);
                    setUiUpdata("SubSystemReboot Fail");
                }else {
                    //没有崩溃记录，按成功算
                    resultMap.put(num , ITEM_RESULT_PASS);
                }
            }else {
                //节点不存在，按成功算
                resultMap.put(num , ITEM_RESULT_PASS);
            }


            setUiUpdata("SubSystemReboot Finish");
            // Pass or fail sits under num, which stays 0, and finish sits under cycNum.
            resultMap.put(cycNum , ITEM_RESULT_FINISH);
            setItemResult(resultMap);
            
        }catch (Exception e){
            e.printStackTrace();
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(cycNum , ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Exceptions from recordCrash are caught here so the service still starts. One example is
        // a NumberFormatException when cat prints nothing.
        try{
            recordCrash() ;

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 记录ADSP子系统的崩溃次数
     */
    public void  recordCrash() {

        SharedPreferences      mPrefs;
        SharedPreferences.Editor mEditor;

        int adsp_number ;
        int adsp_number_new ;
        mPrefs = getSharedPreferences("runintest_pref", MODE_PRIVATE);

        adsp_number = mPrefs.getInt(ProcessData.PREF_ADSP_CRASH_NUM,0);

        Log.d("SubSystemRebootService","recordCrash: mPrefs.getInt:adsp_number=" + adsp_number);

        mEditor = mPrefs.edit();
        if(file_exists("/sys/module/subsystem_restart/parameters/adsp_crash_num")){
            mEditor.putBoolean(ProcessData.PREF_ADSP_PATH_EXISTS,true);
            String exec_result = exec(new String[] {"cat","/sys/module/subsystem_restart/parameters/adsp_crash_num"});
            Log.d("SubSystemRebootService","result:" + exec_result.trim());
            // Empty output is only logged. parseInt below then throws, and neither the count nor
            // the exists flag is committed.
            if(exec_result.trim().equals("")){
                Log.e("SubSystemRebootService","");
            }
            adsp_number_new = Integer.parseInt(exec_result.trim());
            // Adds the node value to the stored total: stored 2 plus node 1 gives 3.
            mEditor.putInt(ProcessData.PREF_ADSP_CRASH_NUM, adsp_number + adsp_number_new);
            // commit writes synchronously, so the values are stored before recordCrash returns.
            mEditor.commit();
        } else {
            Log.d("SubSystemRebootService","recordCrash: /sys/module/subsystem_restart/parameters/adsp_crash_num   no such file");
        }
    }

}
