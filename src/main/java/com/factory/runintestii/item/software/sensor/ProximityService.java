/*
 * Runs a repeated proximity-sensor check over cycNum cycles. HandleItemTest fetches the sensor,
 * registers this service as listener and posts a Runnable that starts a CountDownTimer, then polls
 * isFinish every 500 ms. onSensorChanged only stores the newest event. Each tick passes it to
 * getEvent, which records the cycle's result and shows the distance. The timer's onFinish
 * unregisters, clears the manager and sensor and sets isFinish so the loop moves to the next
 * cycle. isDestroy stops the loop early, and onDestroy unregisters and cancels any running timer.
 */
package com.factory.runintestii.item.software.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/**
 * 检测距离传感器
 */

public class ProximityService extends ItemBackgroundService implements SensorEventListener {

    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    /**
     * Initial readout text, or the not-supported message, set on every cycle by getSensorManager.
     */
    private String status = "";
    private int num = 0;
    private int interval;

    /**
     * Shared between the sensor callback and the timer ticks; it is null until the first callback
     * and holds the previous cycle's reading later.
     */
    private SensorEvent event;
    private SensorEventListener sensorEventListener = null;

    @Override
    protected void HandleItemTest() {

        try {
            // Tick period of the timer in milliseconds, 1 when the parameter is absent.
            interval = paramterJson.optInt("interval", 1);
            while (num < cycNum) {
                Log.d(ProximityService.class.getSimpleName(),
                        "HandleItemTest: num = " + num + "   cycNum = " + cycNum);
                isFinish = false;
                getSensorManager();
                mSensorManager.registerListener(sensorEventListener, mSensor,
                        SensorManager.SENSOR_DELAY_UI);
                // The timer is created inside the posted Runnable so its callbacks run on the
                // handler's Looper, not on this blocking loop thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RunInHelper.ThreadSleep(500);
                        startTest(num);
                    }
                });
                // Waits in 500 ms steps for onFinish or for destruction.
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
            String statusString = "Proximity  Finish";
            setUiUpdata(statusString);
            // FINISH is keyed at cycNum, one past the last cycle key, and cycNum is then
            // incremented; with cycNum 2, FINISH lands at 2 and cycNum becomes 3.
            resultMap.put(cycNum++, ITEM_RESULT_FINISH);
            Log.d(ProximityService.class.getSimpleName(),
                    "HandleItemTest: ITEM_RESULT_FINISH : cycNum = " + cycNum);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(ProximityService.class.getSimpleName(), e);
            // On an exception the current cycle gets FAIL and the key after it gets FINISH.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // HandleItemTest registers through this field, so it must be set before the test runs.
        sensorEventListener = this;
    }

    @Override
    public void onDestroy() {
        Log.d(ProximityService.class.getSimpleName(), "onDestroy: ");
        if (mSensorManager != null && sensorEventListener != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
        // Cancelling keeps ticks from writing results after the service is destroyed.
        if (cTimer != null) {
            cTimer.cancel();
            cTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d(ProximityService.class.getSimpleName(), "onSensorChanged: devuser ");

        this.event = event;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void getEvent(int times) {
         if (event.values != null) {
            // PASS is written on each tick under the same key, so any tick with values passes the
            // cycle.
            resultMap.put(times, ITEM_RESULT_PASS);
             Log.d(ProximityService.class.getSimpleName(),
                     "getEvent: ITEM_RESULT_PASS : times = "+ times);
        } else {
            resultMap.put(FailNum++, ITEM_RESULT_FAIL);
             Log.d(ProximityService.class.getSimpleName(),
                     "getEvent: event.values == null , ITEM_RESULT_FAIL : FailNum = "+ FailNum);
        }
        // The proximity reading is taken from the first value and shown as the distance.
        float distance = event.values[0];
        Log.d(ProximityService.class.getSimpleName(), "distance is " + distance);
        String statusString = "Proximity:" + distance;
        setUiUpdata(statusString);
    }

    private void getSensorManager() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (mSensor == null) {
            // A missing sensor records FAIL under key FailNum without incrementing it; the cycle's
            // timer still runs.
            resultMap.put(FailNum, ITEM_RESULT_FAIL);
            Log.d(ProximityService.class.getSimpleName(),
                    "getSensorManager: mSensor == null , ITEM_RESULT_FAIL : FailNum = "+ FailNum);
            status = getString(R.string.sensor_not_supported);
        } else {
            status = "Proximity:x: 0;y: 0;z: 0";
        }
        setUiUpdata(status);
    }

    private void startTest(final int times) {
        Log.d(ProximityService.class.getSimpleName(), "test start");
        // Lasts cycOneTime ms and ticks every interval ms; 5000 and 500 give about ten ticks.
        cTimer = new CountDownTimer(cycOneTime, interval) {
            public void onTick(long millisUntilFinished) {
                if (event != null) {
                    getEvent(times);
                } else {
                    Log.e(ProximityService.class.getSimpleName(),
                            "ERROR, event is null .onSensorChanged is not open ");
                }
            }

            public void onFinish() {
                // Clearing the manager and sensor forces the next cycle to fetch them again in
                // getSensorManager.
                mSensorManager.unregisterListener(sensorEventListener);
                mSensorManager = null;
                mSensor = null;
                Log.d(ProximityService.class.getSimpleName(), "test is finish");
                RunInHelper.ThreadSleep(500);
                // Set after the pause so the loop thread continues only once the listener is
                // removed.
                isFinish = true;
            }
        }.start();
    }

}
