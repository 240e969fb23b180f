/*
 * Checks a barometric pressure sensor over cycNum cycles by requiring every sampled reading to
 * fall in the 300 to 1100 range. A listener built in the constructor copies each event's first
 * value into pressureData. HandleItemTest registers it through getSensorManager, posts
 * startPressureTest to the handler and polls isFinish every 500 ms. The CountDownTimer samples
 * pressureData on each tick and counts out-of-range samples in count. onFinish turns count into
 * PASS or FAIL for the cycle and sets isFinish. The listener is removed after each cycle and
 * registered again at the start of the next.
 */
package com.factory.runintestii.item.software.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.RunInRange;

/**
 * 压力测试
 *
 */
public class PressureService extends ItemBackgroundService{

    private SensorManager mSensorManager;
    private Sensor mSensor = null;
    private int num = 0;
    private int interval;
    /**
     * Out-of-range ticks in the current cycle; HandleItemTest resets it to 0 before each cycle.
     */
    private int count;
    /**
     * Newest reading, shared by the listener and the timer; it is 0 before any event and keeps its
     * value across cycles.
     */
    private float pressureData;
    private SensorEventListener mSensorEventListener;
    private RunInRange<Integer> pressureRange;

    public PressureService() {
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                pressureData = event.values[0];
                Log.i(PressureService.class.getSimpleName(), "mSensorEventListener:"+pressureData);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bounds are whole numbers; readings are truncated to int before they are checked.
        pressureRange = new RunInRange<>(300,1100);
    }


    @Override
    public void onDestroy() {
        // The listener is registered only when mSensor is non-null, so the same test tells whether
        // there is one to remove.
        if (mSensor!=null){
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        super.onDestroy();
    }

    private void getSensorManager(){
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Without a pressure sensor nothing is registered, and the timer still checks whatever
        // pressureData holds.
        if (mSensor != null) {
            mSensorManager.registerListener(mSensorEventListener,mSensor,SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * 压力值是否正常
     */
    public void startPressureTest(final int times){

        // Ticks every interval ms for cycOneTime ms; every tick is checked, so a single bad sample
        // fails the cycle.
        cTimer = new CountDownTimer(cycOneTime, interval) {
            public void onTick(long millisUntilFinished) {
                Log.i(PressureService.class.getSimpleName(), "onTick:" + pressureData + "--"+pressureRange.contains((int)pressureData));
                // 1013.7 is truncated to 1013 and checked against the range; 250.4 becomes 250 and
                // raises count.
                if(!pressureRange.contains((int)pressureData)){
                    count++;
                    Log.i(PressureService.class.getSimpleName(), "onTick2:" + count);
                }
            }

            public void onFinish() {
                // The cycle passes when no tick was out of range.
                if (count == 0) {
                    setUiUpdata("Pressure Success");
                    resultMap.put(times, ITEM_RESULT_PASS);
                    Log.i(PressureService.class.getSimpleName(),"ITEM_RESULT_PASS");
                } else {
                    Log.i(PressureService.class.getSimpleName(),"ITEM_RESULT_FAIL");
                    setUiUpdata("Pressure Fail");
                    resultMap.put(times, ITEM_RESULT_FAIL);
                }
                isFinish = true;
            }
        }.start();
    }

    @Override
    protected void HandleItemTest() {
        try {
            interval = paramterJson.optInt("interval", 1);
            while (num < cycNum) {
                isFinish = false;
                count = 0;
                setUiUpdata("Pressure Start");
                getSensorManager();
                // Posted so the timer is created on the handler's thread, after a 500 ms pause
                // that lets the newly registered listener deliver readings.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RunInHelper.ThreadSleep(500);
                        startPressureTest(num);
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
                // Removed once the cycle's result is written; the next getSensorManager call
                // registers it again.
                if (mSensor != null) {
                    mSensorManager.unregisterListener(mSensorEventListener);
                }
                num++;
            }
            setUiUpdata("Pressure Finish");
            // FINISH is keyed one past the last cycle key.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(PressureService.class.getSimpleName(), e);
            // On an exception the current cycle gets FAIL and the next key gets FINISH.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }
    }
}
