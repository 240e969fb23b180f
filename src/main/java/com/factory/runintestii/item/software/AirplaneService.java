/*
 * Flips airplane mode cycNum times and records whether each flip took effect. HandleItemTest
 * starts a thread that sends message 0 to mHandler, whose looper runs on mFlipThread. Each message
 * flips the mode through setAirplaneModeOn and queues the next message after interval ms. After
 * cycNum flips, or after a flip fails, the next message switches airplane mode off and writes the
 * finish entry at cycNum.
 */
package com.factory.runintestii.item.software;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings.Global;

import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

public class AirplaneService extends ItemBackgroundService {
	private Context mContext;
	private ContentResolver cr;
	private boolean airplane_is_on;
	private int times = 0;
	private int interval;
	private boolean test_is_finish ;
	
	public AirplaneService() {
		super();

	}

	// Each flip sleeps 5 s, so the flips run on their own thread, not the main thread.
	private HandlerThread mFlipThread = new HandlerThread("AirplaneService");
	{
		// Instance initializers run in text order, so the thread is started before mHandler calls
		// getLooper, which gives null for a thread that has not been started.
		mFlipThread.start();
	}

	private Handler mHandler = new Handler(mFlipThread.getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Each flip sleeps 5 s on this thread, so with the default interval of 1 ms the
				// flips land about 5 s apart; starting from off with cycNum 3, the flips go on,
				// off, on, and the fourth message switches it off.
				if (!test_is_finish && times<cycNum) {
					if(airplane_is_on)
						setAirplaneModeOn(false, times);
					else 
						setAirplaneModeOn(true, times);
				
				mHandler.sendEmptyMessageDelayed(0, interval);
				times++;
				}else{
					setAirplaneModeOn(false, cycNum);
					resultMap.put(cycNum, ITEM_RESULT_FINISH);
					setItemResult(resultMap);
				}
				
			}
		}

	};


	private void initAirplane() {
		times = 0;
		airplane_is_on = false;
		test_is_finish = false;
		mContext = getApplicationContext();
		cr = mContext.getContentResolver();
		// The first flip goes to the opposite of the mode found here.
		if(isAirplaneModeOn()){
			airplane_is_on = true;
		}
		Log.d("AirplaneService", "initAirplane: airplane_is_on : "+airplane_is_on);
	}

	private boolean isAirplaneModeOn() {
		return Global.getString(cr,
				Global.AIRPLANE_MODE_ON).equals("1");
	}

	private void setAirplaneModeOn(boolean enable, int times) {
		Global.putInt(cr, Global.AIRPLANE_MODE_ON,
				enable ? 1 : 0);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", enable);
		mContext.sendBroadcast(intent);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// A mismatch sets test_is_finish so the next message ends the run; airplane_is_on follows
		// the read-back either way, so the next flip starts from the real state.
		if (enable != isAirplaneModeOn()) {
			Log.d("AirplaneService", "setAirplaneMode fail. AirplaneModeOn(): "
					+ isAirplaneModeOn());
			test_is_finish = true;
			setUiUpdata("airplane Fail");
			airplane_is_on = isAirplaneModeOn();
			resultMap.put(times, ITEM_RESULT_FAIL);
		} else {
			resultMap.put(times, ITEM_RESULT_PASS);
			setUiUpdata("airplane Success");
			airplane_is_on = isAirplaneModeOn();
			Log.d("AirplaneService", "setAirplaneModeOn: airplane_is_on :"+airplane_is_on);
		}
	} 
		@Override
		public void onCreate() {
			super.onCreate();
			initAirplane();
		}

		@Override
		public void onDestroy() {
			test_is_finish = false;
			// No flip runs after the service is gone.
			mHandler.removeCallbacksAndMessages(null);
			mFlipThread.quit();
			super.onDestroy();
		}

		@Override
		protected void HandleItemTest() {
			interval = paramterJson.optInt("interval", 1);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						setUiUpdata("airplane Start");
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("AirplaneService", e);
						resultMap.put(times, ITEM_RESULT_FAIL);
						resultMap.put(times + 1, ITEM_RESULT_FINISH);
						setItemResult(resultMap);
					}
				}
			}).start();

		}
	
	}
