/*
 * Runs a repeated magnetic-field sensor check. HandleItemTest loops over cycNum cycles on its own
 * thread. Each cycle it fetches the sensor, registers this service as the listener and posts a
 * Runnable that starts a CountDownTimer. onSensorChanged only caches the newest event. Each timer
 * tick reads that cache through getEvent, records the cycle's result in resultMap and shows the
 * x/y/z values. The timer's onFinish unregisters, clears the manager and sensor and sets isFinish,
 * which frees the polling loop for the next cycle; isDestroy ends the loop early.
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
 * 通过监测当前磁场强度，判断硬件性能是否正常
 *
 */
public class MagneticService extends ItemBackgroundService implements SensorEventListener {

    private String status;

    private SensorManager magnetic_Manager = null;
    private Sensor magnetic = null;
    private int num = 0;
    private int interval;
    /**
     * Newest reading, written by the sensor callback and read by the timer ticks; it is null until
     * the first callback and keeps the previous cycle's value afterwards.
     */
    private SensorEvent event;
    private SensorEventListener sensorEventListener = null;

    @Override
    protected void HandleItemTest() {
        try {
            // Tick period of the timer in milliseconds; it is 1 when the parameter is absent.
            interval = paramterJson.optInt("interval", 1);
            while (num < cycNum) {
                isFinish = false;
                getSensorManager();
                magnetic_Manager.registerListener(sensorEventListener, magnetic, SensorManager.SENSOR_DELAY_NORMAL);
                // The timer is built inside the posted Runnable rather than on this loop thread,
                // so its callbacks run on the handler's Looper; the 500 ms sleep lets a first
                // event arrive before ticking starts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RunInHelper.ThreadSleep(500);
                        startTest(num);
                    }
                });
                // Polls every 500 ms until onFinish sets isFinish or the service is being
                // destroyed.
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
            String statusString = "Magnetic Finish";
            setUiUpdata(statusString);
            // FINISH is keyed one past the last cycle key, and cycNum is then incremented: with
            // cycNum 3, cycles use keys 0 to 2, FINISH lands at 3 and cycNum becomes 4.
            resultMap.put(cycNum++, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(MagneticService.class.getSimpleName(), e);
            // Any exception marks the current cycle failed and puts FINISH right after it; a
            // failure in cycle 1 gives FAIL at 1 and FINISH at 2.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // HandleItemTest registers through this field, so it has to be set here before the test
        // starts.
        sensorEventListener = this;
    }

    @Override
    public void onDestroy() {
        if (magnetic_Manager != null && sensorEventListener != null) {
            magnetic_Manager.unregisterListener(sensorEventListener);
        }
        // Cancelling stops ticks that would otherwise keep writing into resultMap after
        // destruction.
        if (cTimer != null) {
            cTimer.cancel();
            cTimer = null;
        }
        Log.d(MagneticService.class.getSimpleName(), "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.event = event;
    }

    /**
     * test the magnetic field
     */
    private void getEvent(int times) {
        // Each tick writes PASS under the same key times, so a cycle passes as soon as any tick
        // finds values.
        if (event.values != null) {
            resultMap.put(times, ITEM_RESULT_PASS);
        } else {
            resultMap.put(FailNum++, ITEM_RESULT_FAIL);
        }
        status = "Magnetic:x: " + event.values[0] + ";y: " + event.values[1] + ";z: "
                + event.values[2];
        Log.d(MagneticService.class.getSimpleName(), "onSensorChanged:" + status);
        setUiUpdata(status);
    }

    private void getSensorManager() {
        magnetic_Manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        magnetic = magnetic_Manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetic == null) {
            // A missing sensor records FAIL under key FailNum without incrementing it, and the
            // cycle's timer still runs.
            resultMap.put(FailNum, ITEM_RESULT_FAIL);
            status = getString(R.string.sensor_not_supported);
        } else {
            status = "Magnetic:x: 0;y: 0;z: 0";
        }
        setUiUpdata(status);
    }

    private void startTest(final int times) {
        Log.d(MagneticService.class.getSimpleName(), "test start");
        // Lasts cycOneTime ms and ticks every interval ms; 10000 and 1000 give about ten ticks,
        // each re-reading the cached event.
        cTimer = new CountDownTimer(cycOneTime, interval) {
            public void onTick(long millisUntilFinished) {
                if (event != null) {
                    getEvent(times);
                } else {
                    Log.e(MagneticService.class.getSimpleName(),
                            "ERROR, event is null .onSensorChanged is not open ");
                }
            }

            public void onFinish() {

                // Clearing the manager and sensor makes the next cycle fetch them again in
                // getSensorManager.
                magnetic_Manager.unregisterListener(sensorEventListener);
                magnetic_Manager = null;
                magnetic = null;
                Log.d(MagneticService.class.getSimpleName(), "test is finish");
                RunInHelper.ThreadSleep(500);
                // Set last, after the pause, so the loop thread resumes only once the listener is
                // removed.
                isFinish = true;
            }
        }.start();
    }

}
