/*
 * Runs an ambient light sensor check for cycNum cycles. Each cycle, the worker registers this
 * service as the listener and posts startTest, which runs a CountDownTimer of cycOneTime on the
 * handler thread. On each tick the timer reads the event cached by onSensorChanged, records a pass
 * and shows the current level. onFinish unregisters and sets isFinish, and onDestroy unregisters
 * and cancels any running timer.
 */
package com.factory.runintestii.item.software.sensor;

import android.app.Activity;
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
 * Light Sensor Test
 */
public class LightSensorService extends ItemBackgroundService implements SensorEventListener {
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    /**
     * The level from the first tick, which is only logged.
     */
    private float mLastLightLevel = 0;
    /**
     * Cleared after the first tick and never set back, so the first level is kept across all
     * cycles.
     */
    private boolean mIsFirstTime = true;
    private byte[] mData = new byte[100];
    private int mSize = 0;
    private String string = null;

    private int interval;

    private int num = 0;

    private SensorEventListener sensorEventListener = null;

    private SensorEvent event = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // This object is the listener for both registration and unregistration.
        sensorEventListener = this;

    }

    @Override
    protected void HandleItemTest() {
        try {

            // Tick period in ms, 1 when the parameters lack the key.
            interval = paramterJson.optInt("interval", 1);

            while (num < cycNum) {
                isFinish = false;
                // Refetched each cycle because onFinish nulls the manager and the sensor.
                getSensorManager();
                mSensorManager.registerListener(sensorEventListener, mSensor,
                        SensorManager.SENSOR_DELAY_UI);
                // The timer needs a Looper thread, so it is created through handler after a 500 ms
                // pause there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RunInHelper.ThreadSleep(500);
                        startTest(num);
                    }
                });
                // Polls every 500 ms until onFinish sets isFinish, or the service is destroyed.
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
            setUiUpdata("LightSensor Finish");
            // FINISH goes under cycNum, one key past the last cycle, even when the loop ends early
            // on destroy.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LightSensorService", e);
            // An exception here stores FAIL for the current cycle and FINISH at the next key.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    private void getSensorManager() {
        mSensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (mSensor == null) {
            // Without a light sensor, FAIL is stored at FailNum and the not-supported text is
            // shown.
            resultMap.put(FailNum, ITEM_RESULT_FAIL);
            string = getString(R.string.not_support);
        } else {
            string = "LightSensor:x: 0;y: 0;z: 0";
        }

        setUiUpdata(string);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

    public void onSensorChanged(SensorEvent event) {
        // Only caches the event, so the UI updates at the timer's rate.
        this.event = event;
        return;
    }

    /**
     * Shows the latest light level.
     */
    private void getEvent(int num) {
        if (event.values != null) {
            // Each tick with values stores PASS under the cycle index; null values store FAIL at
            // FailNum and then increment it.
            resultMap.put(num, ITEM_RESULT_PASS);
        } else {
            resultMap.put(FailNum++, ITEM_RESULT_FAIL);
        }

        // For a light sensor, values[0] is the illuminance in lux.
        float lightLevel = event.values[0];
        if (mIsFirstTime) {
            mLastLightLevel = lightLevel;
            mIsFirstTime = false;
        }
        Log.d("LightSensorService", "lightLevel is " + lightLevel + " last is " + mLastLightLevel);
        setUiUpdata("LightSensor:" + lightLevel);
        Log.d("LightSensorService", "onSensorChanged:" + lightLevel);
    }


    @Override
    public void onDestroy() {
        if (mSensorManager != null && sensorEventListener != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
        if (cTimer != null) {
            // Cancelling stops ticks from running after the service is destroyed.
            cTimer.cancel();
            cTimer = null;
        }
        super.onDestroy();
    }


    /**
     * num is captured, so ticks record under the cycle that started the timer.
     */
    private void startTest(final int num) {
        Log.d("LightSensorService", "test start");

        cTimer = new CountDownTimer(cycOneTime, interval) {

            @Override
            public void onTick(long arg0) {

                if (event != null) {
                    getEvent(num);
                } else {
                    // Ticks before the first sensor callback only log.
                    Log.e("LightSensorService", "ERROR, event is null .onSensorChanged is not open ");
                }


            }

            @Override
            public void onFinish() {

                mSensorManager.unregisterListener(sensorEventListener);
                // Nulling here makes the next cycle fetch the manager and sensor again.
                mSensorManager = null;
                mSensor = null;
                Log.d("LightSensorService", "test is finish");
                RunInHelper.ThreadSleep(500);
                // Set last so the worker advances only after unregistration and the pause.
                isFinish = true;

            }
        }.start();

    }
}
