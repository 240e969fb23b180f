/*
 * Shows the result of a run-in test session, either as a sorted list of per-item fail counts or as
 * one large PASS or FAIL word that drifts around the screen. refreashreport reads the stored
 * reports, judges each item against its own total, colours the screen, saves the state and writes
 * the overall outcome through writeResultToNv. A Handler alternates the two views: the list is
 * shown first, and after 300 seconds the PASS/FAIL text takes over and moves every second. Back
 * returns to the list, and pausing cancels both timers until onResume posts the right one again.
 */
package com.factory.runintestii;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.BaseActivity;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;
import com.factory.runintestii.utils.ReportUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TestReportActivity extends BaseActivity {
	private Context mContext = null;
	private FrameLayout reportList;
	private ListView listview;
	private TextView mRuninStatus;
	private FrameLayout reportResult;
	private TextView reportResultText;
	private Button mPowerOffBtn;
	/**
	 * True shows the per-item list and false shows the single PASS/FAIL text; the Handler sets it
	 * false and the Back key sets it true again.
	 */
	private boolean isDisplayAll = true;

	private List<String> list = new ArrayList<String>();// display report
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * Pixel step per tick for the moving result text; the sign flips whenever the text reaches an
	 * edge of its frame.
	 */
	private int decx = 5;
	private int decy = 5;
	/**
	 * Current left and top margins of the result text inside its frame.
	 */
	private int moveX = 0;
	private int moveY = 0;
	/**
	 * Set by each refreashreport and read when the PASS/FAIL view is drawn, so it is false until
	 * the first refresh has run.
	 */
	public boolean mTestResult = false;

	private static final String TAG = "TestReportActivity";

	private void InitParamAndView() {
		mContext = getApplicationContext();
		setContentView(R.layout.report);

		reportList = (FrameLayout) findViewById(R.id.report);
		listview = (ListView) findViewById(R.id.listview_list);
		mRuninStatus = (TextView) findViewById(R.id.runin_status);
		reportResult= (FrameLayout) findViewById(R.id.result);
		reportResultText = (TextView) findViewById(R.id.content);
		mPowerOffBtn= (Button) findViewById(R.id.poweroff);
		// Stops the cycle service before sending the intent, so the shutdown request does not race
		// a running cycle.
		mPowerOffBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RunInHelper.StopCycleService(mContext);
				Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// refreashreport runs here before the adapter exists, which is why it checks mAdapter for
		// null; the adapter made next wraps the list that is already filled.
		initReportView();
		mAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_1, list);
		listview.setAdapter(mAdapter);

	}

	private void initReportView() {
		// The list branch rebuilds the report from storage each time; the result branch only
		// reuses mTestResult from the last rebuild.
		if (isDisplayAll){
			Log.d("TestReportActivity", "initReportView isDisplayAll = true");
			reportList.setVisibility(View.VISIBLE);
			listview.setVisibility(View.VISIBLE);
			reportResultText.setVisibility(View.INVISIBLE);
			reportResult.setVisibility(View.INVISIBLE);
			refreashreport();
		}
		else{
			Log.d("TestReportActivity", "initReportView isDisplayAll = false");
			listview.setVisibility(View.INVISIBLE);
			reportList.setVisibility(View.INVISIBLE);
			reportResult.setVisibility(View.VISIBLE);
			reportResultText.setVisibility(View.VISIBLE);
			if(mTestResult) {
				reportResultText.setText("PASS");
				reportResultText.setTextColor(Color.GREEN);
			} else {
				reportResultText.setText("FAIL");
				reportResultText.setTextColor(Color.RED);
			}
		}
	}

	private void refreashreport() {

		boolean result = true;
		// The adapter holds this same list object, so it is refilled in place instead of being
		// replaced.
		list.clear();
		Map<String, ReportUtil> reports = FileUtils.reportRead(mContext);
		// The TreeMap puts the rows in alphabetical order of item name.
		TreeMap<String, ReportUtil> treeReports = new TreeMap<String, ReportUtil>(
				reports);
		// The exception reboot times row is added once, by its own rule below.
		treeReports.remove("exception reboot times");
		Set<String> Items = treeReports.keySet();
		Iterator<String> it = Items.iterator();
		while (it.hasNext()) {
			String itemName = it.next(); 
			ReportUtil report = treeReports.get(itemName);
			// Integer division sets the limit: with total 20 the limit is 20 / 9 = 2, so 3 fails
			// gives the row "item:3/20" and fails the run, while 2 fails shows "item:0/20".
			if (report.fail > (treeReports.get(itemName).total / 9)) {
				result = false;
				list.add(itemName + ":" + report.fail + "/" + report.total);
			} else {
				list.add(itemName + ":" + "0/" + report.total);
			}
		}
		if (reports.containsKey("exception reboot times")) {
			Log.d(TAG, "EXCEPTION_REBOOT_TIMES");

			// The reboot row uses the same one-ninth limit and also fails when total is 0; when no
			// such entry exists, no row is added and it cannot fail the run.
			if ((reports.get("exception reboot times").fail > reports
					.get("exception reboot times").total / 9)
					|| reports.get("exception reboot times").total == 0) {
				result = false;
				list.add("exception reboot times"
						+ ":"
						+ reports.get("exception reboot times").fail
						+ "/"
						+ reports.get("exception reboot times").total);
			} else {
				if(isDisplayAll) {
					list.add("exception reboot times"
							+ ":"
							+ "0"
							+ "/"
							+ reports.get("exception reboot times").total);
				}
			}
		}
		// The last row of the list is always "pass" or "fail", matching the list colour and the
		// window background.
		if (!result) {
			mTestResult = false;
			Log.e(TAG, "mTestResult0 = false");
			FileUtils.saveStateReport(TAG + " fail");

			listview.setBackgroundColor(Color.RED);
			getWindow()
					.setBackgroundDrawable(
							getResources().getDrawable(R.drawable.fail));
			Log.d("TestReportActivity", "TestResult is fail");

			list.add("fail");

		} else {
			mTestResult = true;
			Log.d(TAG, "mTestResult2 = true");
			FileUtils.saveStateReport(TAG + " pass");
			
			listview.setBackgroundColor(Color.GREEN);
			getWindow()
					.setBackgroundDrawable(
							getResources().getDrawable(R.drawable.pass));
			Log.d("TestReportActivity", "TestResult is pass");
			list.add("pass");

        }
		
		// Each refresh writes the result again, so the value stored through the interface manager
		// follows the latest read of the reports.
		writeResultToNv(result);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitParamAndView();
		/// M: Restore RunInTesting flag //
		ProcessData.setIsRunInTesting(false);		
		
		// Starts the once-a-second clock and lay-down time display kept by the base class.
		startLayDownTimeStatistics(this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back are consumed here; every other key, including the volume exit sequence,
		// goes to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back only acts in the PASS/FAIL view: it cancels both timers and shows the list,
			// which restarts the 300 second wait.
			if(!isDisplayAll) {
				isDisplayAll = true;
				handler.removeMessages(MSG_REPORT_SHOW);
				handler.removeMessages(MSG_REPORT_PASS_OR_FAIL);
				handler.sendEmptyMessage(MSG_REPORT_SHOW);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Removing both messages stops the show timer and the moving-text loop while the screen is
		// not visible.
		handler.removeMessages(MSG_REPORT_SHOW);
		handler.removeMessages(MSG_REPORT_PASS_OR_FAIL);
		RunInHelper.stopBatteryService(this);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		RunInHelper.startBatteryService(this);
		if (isDisplayAll){
			Log.e(TAG, "isDisplayAll == true");
			handler.sendEmptyMessage(MSG_REPORT_SHOW);
		}
		else{
			Log.e(TAG, "isDisplayAll == false");
			handler.sendEmptyMessage(MSG_REPORT_PASS_OR_FAIL);
		}
		
	}

	private static final int MSG_REPORT_SHOW = 1;
	private static final int MSG_REPORT_PASS_OR_FAIL = 2;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Log.e(TAG, "handler what = " + what);
			switch (what) {
			case MSG_REPORT_SHOW:
				initReportView();
				// The list stays up for 300 seconds before the PASS/FAIL view replaces it.
				handler.sendEmptyMessageDelayed(MSG_REPORT_PASS_OR_FAIL,300 * 1000);
				break;

			case MSG_REPORT_PASS_OR_FAIL:
				isDisplayAll = false;
				initReportView();
				// The message posts itself again each second, so the movement goes on until
				// onPause or Back removes it.
				handler.sendEmptyMessageDelayed(MSG_REPORT_PASS_OR_FAIL,1 * 1000);
				
				// bounce the result text around inside the result frame
				moveX += decx;
				moveY += decy;
				Log.e(TAG, "runnable moveX = " + moveX + " moveY=" + moveY);
				// With a frame 300 wide, text 100 wide and a step of 5, moveX reaches 200, then
				// 200 + 100 > 295 flips the step to -5 and the text moves back until moveX drops
				// below 0.
				if(moveX + reportResultText.getWidth() > (reportResult.getWidth() - Math.abs(decx)) || moveX < 0){
					decx = -decx;
				}
				if(moveY + reportResultText.getHeight() > (reportResult.getHeight() - Math.abs(decy)) || moveY < 0){
					decy = -decy;
				}
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Fresh layout parameters each tick place the text only through its top and left
				// margins.
				fl.setMargins(moveX, moveY, 0, 0);
				reportResultText.setLayoutParams(fl);
		
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Returns quietly when the application has no interface manager, and logs a RemoteException
	 * from the call instead of passing it on.
	 */
	public void writeResultToNv(boolean isPass) {
		Log.d(TAG, "writeResultToNv: isPass = " + isPass);
		interfaceManager ifManager = RunInTestIIApplication
				.getRunInTestIIApplication().getInterfaceManager();
		if (ifManager == null) {
			Log.d(TAG, "writeResultToNv:ifManager == null ");
			return;
		}
		try {
			ifManager.setRuninTestResult(isPass);
		} catch (RemoteException e) {
			Log.d(TAG, "writeResultToNv exception");
			e.printStackTrace();
		}
	}
}
