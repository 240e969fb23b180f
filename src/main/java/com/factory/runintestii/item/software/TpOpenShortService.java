/*
 * Runs cycNum touch-panel open/short checks through the application's interface manager while
 * holding a full wake lock from onCreate to onDestroy. Each round calls openShortTp on the looping
 * thread, then posts the PASS or FAIL recording to handler1. That runnable waits interval before
 * setting isFinish, which HandleItemTest polls every 500 ms.
 */
package com.factory.runintestii.item.software;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

public class TpOpenShortService extends ItemBackgroundService {

	private static final String TAG = "TpOpenShortService";
	private int num = 0;
	private PowerManager pm = null;
	private WakeLock wl = null;

	/**
	 * Created with the no-argument constructor, so it runs posted work on the looper of the thread
	 * that builds the service.
	 */
	private Handler handler1 = new Handler();



	private int interval;

	@Override
	public void onCreate() {

            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the lock is held
            // until onDestroy releases it.
            wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TpOpenShortService");
            Log.d(TAG, "acquire wakelock");
            wl.acquire();

            super.onCreate();
            long current = System.currentTimeMillis();
            Log.d(TAG, "onCreate time:" + current + "ms");
            if (null != pm) {
                boolean isScreenOn = pm.isScreenOn();
                Log.d(TAG, "isScreenOn:" + isScreenOn);
            }
	}

	@Override
	public void onDestroy() {
        Log.d(TAG, "release wakelock");
        wl.release();
        long current = System.currentTimeMillis();
        Log.d(TAG, "onDestroy time:" + current + "ms");
		super.onDestroy();
	}

	private void startTpOpenShort() {
		Log.d(TAG, "startTpOpenShort");
		try {
			// The call runs on the calling thread; its boolean is final so the posted lambda can
			// capture it.
			final boolean openShortTpResult = ((RunInTestIIApplication) getApplication()).getInterfaceManager().openShortTp();

			handler1.post(() -> {
                Log.d(TAG, "TpOpenShortService setItemResult openShortTpResult" + openShortTpResult);
                if (openShortTpResult) {
                    setUiUpdata("TPopen Success");
                    resultMap.put(num, ITEM_RESULT_PASS);
                } else {
                    setUiUpdata("TPopen Fail");
                    resultMap.put(num, ITEM_RESULT_FAIL);
                }

                // This sleep runs on handler1's thread, holding that thread for interval before
                // the round is marked done.
                RunInHelper.ThreadSleep(interval);
                isFinish = true;
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			// A failed call fails this round and ends it.
			resultMap.put(num, ITEM_RESULT_FAIL);
			isFinish = true;
		}	
	}

	@Override
	protected void HandleItemTest() {

		try {
			interval = paramterJson.optInt("interval", 1);

			while (num < cycNum) {

				isFinish = false;
				Log.d(TAG, "HandleItemTest: num = " + num + "  cycNum = " + cycNum);
				setUiUpdata("TPopenShort Start");

				startTpOpenShort();

				while (!isFinish) {
					RunInHelper.ThreadSleep(500);
					if (isDestroy) {
						break;
					}
				}
				if (isDestroy) {
					break;
				}
				num++;
			}
			// Written even when isDestroy cut the loop short; the end marker goes under cycNum.
			resultMap.put(cycNum, ITEM_RESULT_FINISH);
			Log.d(TAG, "HandleItemTest: end , TpOpenShort Finish , num = " + num + "  cycNum = " + cycNum);
			setItemResult(resultMap);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e);
			// Any other exception fails the current round and puts the end marker at num + 1.
			resultMap.put(num, ITEM_RESULT_FAIL);
			resultMap.put(num + 1, ITEM_RESULT_FINISH);
			Log.d(TAG, "HandleItemTest: end , TpOpenShort fail , num = " + num + "  cycNum = " + cycNum);
			setItemResult(resultMap);

		}
	}

}
