/*
 * Runs an accelerometer check for cycNum cycles and shows raw values with derived tilt angles.
 * Each cycle, the worker thread fetches the sensor and registers this service as the listener. It
 * then waits 500 ms and posts startTest, which runs a CountDownTimer of cycOneTime that ticks
 * every interval ms. onSensorChanged only caches the latest event; each tick reads it through
 * getEvent, which records a pass and updates the UI. onFinish unregisters, clears the manager and
 * sets isFinish, which releases the worker loop.
 */
package com.factory.runintestii.item.software.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/**
 * Gsensor Test
 */
public class GsensorService extends ItemBackgroundService implements SensorEventListener {
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    private String string = null;
    /**
     * Averages of the last three samples per axis, updated only when index reaches 3.
     */
    float SensorValuesRoll;
    float SensorValuesPitch;
    float SensorValuesAzimuth;
    /**
     * Three-slot sample buffers, filled at position index.
     */
    float[] roll = new float[3];
    float[] pitch = new float[3];
    float[] azimuth = new float[3];
    int index = 0;
    boolean flag = false;

    /**
     * Last computed angles; they persist between averages, so the display shows the previous
     * values until the next three samples are in.
     */
    int x_degree;
    int y_degree;
    private byte[] mData = new byte[100];
    private int mSize = 0;
    private Handler timehandler = null;
    private int num = 0;
    private int interval;

    private SensorEventListener sensorEventListener = null;

    private SensorEvent eventTest1 = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Holding this as the listener lets registerListener and both unregister calls use the
        // same object.
        sensorEventListener = this;
    }

    @Override
    protected void HandleItemTest() {
        try {
            interval = paramterJson.optInt("interval", 1);
            while (num < cycNum) {
                isFinish = false;
                // Fetched anew each cycle because onFinish nulls the manager and the sensor.
                getSensorManager();
                mSensorManager.registerListener(sensorEventListener, mSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                // Gives the listener time to deliver a first event before the timer starts.
                RunInHelper.ThreadSleep(500);
                // CountDownTimer needs a Looper thread, so it is started through handler instead
                // of on this worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startTest(num);
                    }
                });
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
            setUiUpdata("Gsensor Finish");
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GsensorService", e);
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    private void getSensorManager() {
        mSensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mSensor == null) {
            // Without an accelerometer, FAIL is stored at FailNum and the not-supported text is
            // shown; otherwise a zero placeholder is shown.
            resultMap.put(FailNum, ITEM_RESULT_FAIL);
            string = getString(R.string.not_support);
        } else {
            string = "x: 0;y: 0;z: 0";
        }

        setUiUpdata(string);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

    public void onSensorChanged(SensorEvent event) {
        // Only caches the event; the timer ticks decide how often it is read and shown.
        this.eventTest1 = event;
        return;
    }

    /**
     * Records the latest event values, averages every three samples into tilt angles and shows them.
     */
    private void getEvent(int num) {

        if (eventTest1.values != null) {
            // Each tick with values stores PASS under the cycle index; a tick with null values
            // stores FAIL at FailNum and then increments it.
            resultMap.put(num, ITEM_RESULT_PASS);
        } else {
            resultMap.put(FailNum++, ITEM_RESULT_FAIL);
        }

        Log.d("GsensorService", "SensorEvent:" + eventTest1.values);
        roll[index] = eventTest1.values[0];
        pitch[index] = eventTest1.values[1];
        azimuth[index] = eventTest1.values[2];
        index++;
        // For example, roll samples 9.0, 9.6 and 9.3 average to 9.3.
        if (index >= 3) {
            SensorValuesRoll = AverageSensorValues(roll, index);
            SensorValuesPitch = AverageSensorValues(pitch, index);
            SensorValuesAzimuth = AverageSensorValues(azimuth, index);
            index = 0;
            // The sign of the averaged z axis flips the divisor used for both angles.
            int sign = (SensorValuesAzimuth >= 0) ? 1 : (-1);
            // Clamping to ±9.81 keeps the asin argument within [-1, 1], and the angle is then set
            // directly to 90.
            if (Math.abs(SensorValuesRoll) > 9.81) {
                SensorValuesRoll = (float) ((SensorValuesRoll / Math.abs(SensorValuesRoll)) * 9.81);
                x_degree = 90;
            } else {
                // For example, roll 4.905 with z not negative gives asin(0.5), which is 30 degrees
                // after truncation.
                x_degree = (int) ((Math.asin(SensorValuesRoll / (sign * 9.81)) / Math.PI) * 180.0);
            }
            if (Math.abs(SensorValuesPitch) > 9.81) {
                SensorValuesPitch = (float) ((SensorValuesPitch / Math.abs(SensorValuesPitch)) * 9.81);
                y_degree = 90;
            } else {
                y_degree = (int) ((Math.asin(SensorValuesPitch / (sign * 9.81)) / Math.PI) * 180.0);
            }

            // For example, roll -4.905 with sign 1 gives asin(-0.5) = -30, and both checks then
            // add 180, giving 330; roll 4.905 passes neither check and stays at 30. Pitch compares
            // with 0 instead of the 0.00001 threshold.
            if (SensorValuesRoll / (sign * 9.81) <= 0.00001) {
                x_degree += 180;
            }
            if (SensorValuesRoll < 0) {
                x_degree += 180;
            }
            if ((SensorValuesPitch / (sign * 9.81)) <= 0) {
                y_degree += 180;
            }
            if (SensorValuesPitch < 0) {
                y_degree += 180;
            }
        }
        // Combines the latest raw values with the last computed angles.
        string = "Gsensor:x: " + eventTest1.values[0] + ";y: " + eventTest1.values[1] + ";z: " + eventTest1.values[2]
                + ";Pitch: " + x_degree + "  o" + ";Roll: " + y_degree + "  o";
        Log.d("GsensorService", "SensorEvent string:" + string);
        setUiUpdata(string);
    }

    /**
     * Sums the first index entries and divides by len; it is called only when index is 3, so both
     * counts are 3.
     */
    float AverageSensorValues(float[] values, int len) {
        float result = 0;

        for (int i = 0; i < index; i++) {
            result += values[i];

        }
        result /= len;
        return result;
    }

    @Override
    public void onDestroy() {
        Log.d("GsensorService", "onDestroy()");
        if (mSensorManager != null && sensorEventListener != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }

        if (cTimer != null) {
            // Cancelling stops ticks from reading the cached event after destroy.
            cTimer.cancel();
            cTimer = null;
        }
        super.onDestroy();
    }

    /**
     * The num parameter shadows the field and is captured, so every tick records under the cycle
     * that started the timer.
     */
    private void startTest(final int num) {
        Log.d("GsensorService", "test start" + num);
        // For example, cycOneTime 5000 with interval 1000 gives about five ticks.
        cTimer = new CountDownTimer(cycOneTime, interval) {

            @Override
            public void onTick(long arg0) {

                if (eventTest1 != null) {
                    getEvent(num);
                } else {
                    // A tick without any cached event only logs and records nothing.
                    Log.e("GsensorService", "ERROR, event is null .onSensorChanged is not open ");
                }

            }

            @Override
            public void onFinish() {
                mSensorManager.unregisterListener(sensorEventListener);
                // Nulling here forces the next cycle to fetch the manager and sensor again.
                mSensorManager = null;
                mSensor = null;
                Log.d("GsensorService", "test is finish");
                RunInHelper.ThreadSleep(500);
                // Set last, after the 500 ms pause on the handler thread, so the worker starts the
                // next cycle only after cleanup.
                isFinish = true;
            }
        }.start();

    }

}
