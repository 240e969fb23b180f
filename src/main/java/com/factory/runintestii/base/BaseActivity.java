/*
 * Base activity for the run-in screens: it keeps the screen on and full-screen, holds a full wake
 * lock while resumed, and turns on immersive mode for this package. It names the screen after its
 * class and shows a clock, a test duration and a lay-down duration in text views held in static
 * fields. One Handler refreshes those views, fed either by a background thread that posts once a
 * second or by a message that posts itself again every second. A volume-key sequence stops the
 * services and kills the process.
 */
package com.factory.runintestii.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;

public class BaseActivity extends Activity {
	/**
	 * Epoch-second times kept in static fields, shared by every subclass in the process;
	 * mStartingTime stays 0 unless startTestTimeStatistics has run.
	 */
	private static long mStartingTime = 0;
	private static long mEndingTime = 0;
	/**
	 * Set by the two statistics methods and used by the Handler and the exit sequence.
	 */
	private static Context mContext = null;
	private long mTestTime = 0;
	/**
	 * Counts how far the volume exit sequence has got, from 0 to 6.
	 */
	private int exitkey = 0;

	/**
	 * Static, so each new screen's initTextView replaces the views the Handler updates.
	 */
	private static TextView mCurrentTimeView = null;
	private static TextView mLayDownDurationView = null;
	private static TextView mTestDurationView = null;
	private static TextView mTitleView = null;

	private PowerManager pm = null;
	private PowerManager.WakeLock wl = null;

	private Context context;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		initWindow();
		initTextView();
		// M: Set Activity Title //
		setActivityTitle();
	}

	protected void onDestroy() {
		// Removing all messages ends the self-posting lay-down loop when the screen goes away.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Volume key sequence UP, DOWN, UP, UP, DOWN, DOWN, UP exits the test
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// UP, DOWN, UP, UP, DOWN, DOWN moves exitkey from 0 to 6 and a final UP exits; any key out
		// of order sets it back to 0, so UP, UP leaves it at 0 rather than 1.
		Log.i("BaseActivity", "onKeyDown:" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(exitkey == 0 || exitkey == 2 || exitkey == 3 || exitkey ==6)
			{
				if(exitkey == 6)
				{
					Log.d("RunInExit","exitkey finish");
					// Both services are stopped before the process is killed, since nothing after
					// killMyPid can be relied on to run.
					RunInHelper.StopCycleService(mContext);
					RunInHelper.stopBatteryService(mContext);
					RunInHelper.killMyPid();
					this.finish();

					return true;
				}
					exitkey = exitkey + 1;
			}
			else
				{
				exitkey = 0;
				}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(exitkey == 1 || exitkey == 4 || exitkey == 5)
				{
				exitkey = exitkey + 1;
				}
			else
				{
				exitkey = 0;
				}
            return true;
		default:
			// Other keys are reported as not handled.
			return false;

		}
	}
	
	
	
	protected void onPause(){
        Log.d("BaseActivity", "release wakelock");
        // Releases the lock made in the matching onResume.
        wl.release();
        super.onPause();
	}
	
	protected void onResume(){
		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A new lock is made on every resume and released on the next pause; ACQUIRE_CAUSES_WAKEUP
		// also turns the screen on when it is acquired.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "BaseActivity");
		Log.d("BaseActivity", "acquire wakelock");
		wl.acquire();
		super.onResume();
		//Enter immersive full mode automatically
		setting_immersive_full();
	}
	
	public void setting_immersive_full() {
		// This writes a system-wide setting that is not reset when the activity pauses or closes.
		Settings.Global.putString(getContentResolver(),Settings.Global.POLICY_CONTROL,
                   "immersive.full=com.factory.runintestii");
		Log.d("BaseActivity","set policy_control = "+ Settings.Global.getString(getContentResolver(),Settings.Global.POLICY_CONTROL));		      
	}

	public static long getCurrentTime() {
		// Seconds since the epoch, the unit every stored time and duration here uses.
		return System.currentTimeMillis() / 1000;
	}

	/* keep screen bright and full screen, delete status bar */
	private void initWindow() {
		Window window = getWindow();
		if (window == null)
			Log.e("BaseActivity", "getwindow is null");
		// Keeps the screen on and shows it over the lock screen, so the run is visible without
		// unlocking.
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
		                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                
		setContentView(R.layout.report);
	}

	private void initTextView() {
		mCurrentTimeView = (TextView) findViewById(R.id.rerun_currentTime);
		mLayDownDurationView = (TextView) findViewById(R.id.rerun_laydownduration);
		mTestDurationView = (TextView) findViewById(R.id.rerun_testduration);
		mTitleView = (TextView) findViewById(R.id.title);
	}

	/**
	 * Drops whole days and prints hours and zero-padded minutes of the epoch time, which is UTC
	 * time of day: 90000 gives 3600, shown as "1:00".
	 */
	private static String normalizeCurrentTime(long time) {
		long days = 0;
		long hours = 0;
		long mins = 0;
		long totalTime = time;
		StringBuffer timeSb = new StringBuffer();

		days = totalTime / (24 * 3600);
		totalTime = totalTime % (24 * 3600);
		hours = totalTime / 3600;
		totalTime = totalTime % 3600;
		mins = totalTime / 60;

		if (mins < 10) {
			timeSb.append(hours).append(":").append("0").append(mins);
		} else {
			timeSb.append(hours).append(":").append(mins);
		}
		return timeSb.toString();
	}

	/**
	 * Hours are not wrapped at 24: 90061 seconds prints "25H 1m 1s".
	 */
	private static String normalizeTime(long time) {
		long hours = 0;
		long mins = 0;
		long secs = 0;
		long totalTime = time;
		StringBuffer timeSb = new StringBuffer();

		hours = totalTime / 3600;
		totalTime = totalTime % 3600;
		mins = totalTime / 60;
		totalTime = totalTime % 60;
		secs = totalTime;

		timeSb.append(hours).append("H ").append(mins).append("m ")
				.append(secs).append("s");

		return timeSb.toString();
	}

	// Refine the activity title
	private void setActivityTitle() {
		// For TestReportActivity the text after the last dot has its last "A" and what follows
		// removed, giving "TestReport"; the only capital T is at index 0, so "Test" stays.
		String testItemName = this.getClass().getName();
		if (mTitleView == null || testItemName == null) {
			return;
		}
		testItemName = testItemName
				.substring(testItemName.lastIndexOf(".") + 1);
		if (testItemName.contains("Activity")
				&& testItemName.lastIndexOf("A") != 0) {
			testItemName = testItemName.substring(0,
					testItemName.lastIndexOf("A"));
		}
		if (testItemName.contains("Test")
				&& testItemName.lastIndexOf("T") != 0) {
			testItemName = testItemName.substring(0,
					testItemName.lastIndexOf("T"));
		}
		Log.d("BaseActivity", "setActivityTitle testItemName = "
				+ testItemName);
		mTitleView.setText(testItemName);
	}

	public static void updateTestTime(String name, TextView textView, long time) {
		// Negative durations are logged and not shown; the clock view gets the time without its
		// name, and every other view gets name plus duration.
		if (0 > time) {
			Log.e("BaseActivity", "duration time is wrong");
			return;
		}
		if (textView != null) {
			if (textView == mCurrentTimeView) {
				textView.setText(normalizeCurrentTime(time));
			} else {
				textView.setText(name + normalizeTime(time));
			}
		}
	}

	public void startTestTimeStatistics(Context context) {
		Log.i("BaseActivity", "start test time statics");
		if (context == null) {
			Log.e("BaseActivity", "context is null");
			return;
		}
		mContext = context;
		// A start time later than now is refused, and no thread is started.
		mStartingTime = ProcessData.getRunInStartTime();
		if (getCurrentTime() < mStartingTime) {
			Log.e("BaseActivity", "mStartingTime is wrong");
			return;
		}

		if (mHandler == null) {
			Log.e("BaseActivity", "mHandler is null");
			return;
		}

		try {
			// The thread only posts; the Handler updates the views on the thread it was created
			// on, and the loop stops once the activity is destroyed.
			new Thread(new Runnable() {
				public void run() {
					// It posts every second until the activity is destroyed.
					while (!isDestroyed()) {
						RunInHelper.ThreadSleep(1000);
						mHandler.sendEmptyMessage(MSG_UPDATE_DISPLAY_TIME);
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void startLayDownTimeStatistics(Context context) {
		Log.i("BaseActivity", "start laydown time statics");
		if (context == null) {
			Log.e("BaseActivity", "context is null");
			return;
		}
		mContext = context;
		// A finish time later than now is refused, and the display loop never starts.
		mEndingTime = ProcessData.getRunInFinishedTime();
		if (getCurrentTime() < mEndingTime) {
			Log.e("BaseActivity", "mEndingTime is wrong");
			return;
		}

		if (mHandler == null) {
			Log.e("BaseActivity", "mHandler is null");
			return;
		}

		// One message is enough, because the Handler posts the same message again after each
		// update.
		mHandler.sendEmptyMessage(MSG_UPDATE_LAYDOWN_DISPLAY_TIME);
	}

	private static final int MSG_UPDATE_DISPLAY_TIME = 0;
	private static final int MSG_UPDATE_LAYDOWN_DISPLAY_TIME = 1;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_DISPLAY_TIME:
				updateTestTime(
						mContext.getString(R.string.current_time_name),
						mCurrentTimeView, getCurrentTime());
				// After the run has finished the test duration stays at end minus start; otherwise
				// it grows from the start time.
				if (mEndingTime > mStartingTime) {
					mTestTime = mEndingTime - mStartingTime;
				} else {
					mTestTime = getCurrentTime() - mStartingTime;
				}
				updateTestTime(mContext.getString(R.string.test_duration_nam),
						mTestDurationView, mTestTime);
				break;
				
			case MSG_UPDATE_LAYDOWN_DISPLAY_TIME:
				updateTestTime(
						mContext.getString(R.string.current_time_name),
						mCurrentTimeView, getCurrentTime());
				// Lay-down time counts from the finish time only when the finish comes after the
				// stored start time; otherwise 0 is shown.
				if (mEndingTime > mStartingTime) {
					updateTestTime(mContext
							.getString(R.string.lay_down_duration_name),
							mLayDownDurationView, (getCurrentTime() - mEndingTime));
				} else {
					updateTestTime(mContext
							.getString(R.string.lay_down_duration_name),
							mLayDownDurationView, 0);
				}
				// Posting again every 1000 ms keeps this display running until onDestroy removes
				// the messages.
				sendEmptyMessageDelayed(MSG_UPDATE_LAYDOWN_DISPLAY_TIME, 1000);
				break;

			default:
				break;
			}
		}
	};
}
