/*
 * Runs cycNum vibration rounds: each round plays a repeating off/on pattern for cycOneTime
 * milliseconds, then cancels it and records PASS. HandleItemTest starts a round and polls
 * isFinish1 every 500 ms. The pattern and its CountDownTimer are started through handler.
 */
package com.factory.runintestii.item.software;

import android.app.Service;
import android.os.CountDownTimer;
import android.os.Vibrator;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

public class VibratorService extends ItemBackgroundService {
    private static final String TAG = "VibratorService";
    private Vibrator mVibrator = null;
    private int vibrator_time;
    private int stop_vibrator_time;
    private int num = 0;
    /**
     * Own completion flag, cleared at each round's start and set by the round's timer.
     */
    private boolean isFinish1 = false;

    private void startVibratorTest(final int cycTimes) {
        isFinish1 = false;
        Log.d(TAG, "startVibratorTest");
        setUiUpdata("vibrator Start");
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

        if (mVibrator == null) {
            Log.e(TAG, "mVibrator is null");
            // With no vibrator the round is recorded FAIL and nothing is posted.
            resultMap.put(cycTimes, ITEM_RESULT_FAIL);
        } else {
            Log.d(TAG, "startVibratorcycOneTime:" + cycOneTime
                    + "vibrato_time:" + vibrator_time);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Pattern {off, on} with repeat index 0 loops the whole pattern until cancel.
                    // With the defaults that is 2000 ms still, then 2000 ms vibrating, over and
                    // over.
                    mVibrator.vibrate(new long[] { stop_vibrator_time, vibrator_time }, 0);
                    // Ticks every 1000 ms do nothing; only onFinish, after cycOneTime, matters.
                    cTimer = new CountDownTimer(cycOneTime, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            resultMap.put(cycTimes, ITEM_RESULT_PASS);
                            if (mVibrator != null) {
                                mVibrator.cancel();
                            }
                            setUiUpdata("vibrator Finish");
                            isFinish1 = true;
                        }
                    }.start();
                }
            });
        }
    }

    @Override
    protected void HandleItemTest() {
        try {
            stop_vibrator_time = paramterJson.optInt("stop_vibrator_time", 2000);
            vibrator_time = paramterJson.optInt("vibrator_time", 2000);
            while (num < cycNum) {
                startVibratorTest(num);
                while (!isFinish1) {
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
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e);
            // An exception fails the current round and puts the end marker at num + 1.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a pattern that is still running if the service is destroyed mid-round.
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        super.onDestroy();
    }
}
