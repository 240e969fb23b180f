/*
 * Runs a gyroscope check for cycNum cycles with the same flow as the other sensor services. The
 * worker registers this service as the listener and posts startTest, and a CountDownTimer on the
 * handler thread reads the cached event on every tick. Each tick records a pass and adds the x and
 * y values into running totals that are shown with the latest reading. onFinish unregisters and
 * sets isFinish to release the worker loop.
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
 * Gyro Sensor Test
 */
public class GyroService extends ItemBackgroundService implements SensorEventListener {

  private SensorManager mSensorManager = null;
  private Sensor mSensor = null;
  private String string = null;
  /**
   * Running totals of x and y over every tick of every cycle; nothing here resets them.
   */
  float roll;
  float patch;
  /**
   * Cycles through 0 to 2 on each tick.
   */
  int index;
  private boolean flag = false;
  private byte[] mData = new byte[100];
  private int mSize = 0;
  private Handler timehandler = null;
  private int num = 0;

  private int interval;

  private SensorEventListener sensorEventListener = null;

  private SensorEvent event = null;

  @Override
  public void onCreate() {
    super.onCreate();
    // Storing this as the listener lets registration and unregistration use the same object.
    sensorEventListener = this;
  }

  @Override
  protected void HandleItemTest() {
    try {
      interval = paramterJson.optInt("interval", 1);
      while (num < cycNum) {
        isFinish = false;
        // Refetched each cycle because onFinish nulls the manager and the sensor.
        getSensorManager();
        mSensorManager.registerListener(sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI);
        handler.post(new Runnable() {
          @Override
          public void run() {
            // This pause runs on the handler thread, before the timer is created there.
            RunInHelper.ThreadSleep(500);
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
      setUiUpdata("GyroSensor  Finish");
      resultMap.put(cycNum, ITEM_RESULT_FINISH);
      setItemResult(resultMap);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("GyroService", e);
      resultMap.put(num, ITEM_RESULT_FAIL);
      resultMap.put(num + 1, ITEM_RESULT_FINISH);
      setItemResult(resultMap);
    }
  }

  private void getSensorManager() {
    mSensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    if (mSensor == null) {
      // Without a gyroscope, FAIL is stored at FailNum and the not-supported text is shown.
      resultMap.put(FailNum, ITEM_RESULT_FAIL);
      string = getString(R.string.not_support);
    } else {
      string = "x: 0;y: 0;z: 0";
    }

    setUiUpdata("GyroSensor:" + string);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    return;
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // Only caches the event; ticks read it at the interval rate.
    this.event = sensorEvent;
    return;
  }

  /**
   * Accumulates the latest event values and shows them.
   */
  private void getEvent(SensorEvent event, int num) {
    // no event delivered yet; waiting here would block the main thread forever
    if (event == null) {
      return;
    }

    if (event.values != null) {
      // PASS goes under the cycle index; null values store FAIL at FailNum and then increment it.
      resultMap.put(num, ITEM_RESULT_PASS);
    } else {
      resultMap.put(FailNum++, ITEM_RESULT_FAIL);
    }

    // The totals grow on each tick; for example, a steady x of 0.01 over 100 ticks adds 1.0 to
    // roll.
    roll += event.values[0];
    patch += event.values[1];
    index++;
    flag = true;
    if (index >= 3) {
      index = 0;
    }
    string =
            "x: "
                    + event.values[0]
                    + ";y: "
                    + event.values[1]
                    + ";z: "
                    + event.values[2]
                    + ";Roll: "
                    + roll
                    + ";Patch: "
                    + patch;
    Log.d("GyroService", "onSensorChanged:" + string);
    setUiUpdata("GyroSensor:" + string);
  }

  @Override
  public void onDestroy() {
    // Only unregisters; the running timer is left as it is.
    if (mSensorManager != null && sensorEventListener != null) {
      mSensorManager.unregisterListener(sensorEventListener);
    }
    Log.d("GyroService", "onDestroy()");
    super.onDestroy();
  }

  private void startTest(final int num) {
    Log.d("GyroService", "start test" + num);

    cTimer =
            new CountDownTimer(cycOneTime, interval) {

              @Override
              public void onTick(long arg0) {
                // Passes the cached event, which is null until the first sensor callback arrives.
                getEvent(event, num);
              }

              @Override
              public void onFinish() {
                Log.d("GyroService", "test is finish");
                mSensorManager.unregisterListener(sensorEventListener);
                // Cleared so the next cycle fetches the manager and sensor again.
                mSensorManager = null;
                mSensor = null;
                RunInHelper.ThreadSleep(500);
                // Set after the pause, which releases the worker's polling loop.
                isFinish = true;
              }
            }.start();
  }
}
