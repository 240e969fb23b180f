/*
 * Runs an LED blink item. For each of cycNum cycles, LED 0 is switched on and off in green on
 * alternate ticks of a cycOneTime countdown, through the interface manager taken from the
 * application. HandleItemTest posts each cycle to handler and polls isFinish. The timer's onFinish
 * turns the LED off, records a pass under the cycle index and then releases the loop, and a last
 * finish marker goes under cycNum.
 */
package com.factory.runintestii.item.software;

import android.os.CountDownTimer;
import android.os.RemoteException;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/****************************************
 * 功能说明:
 * LED1 支持单灯测试
 *
 * 参数说明:
 * "interval"（闪烁间隔）
\****************************************/

public class LEDTestService extends ItemBackgroundService {

    private int mTick;
    private int num = 0;
    private int intervals = 1000;
    private int total_time = 20000;
    private int interval;
    private interfaceManager IfManager;

    /**
     * Forwards to the interface manager; a RemoteException is printed and otherwise ignored.
     */
    private void ledctr(int led, int color, boolean on) {
        try {
            IfManager.optLed(led, color, on);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    private void startledtest(final int times) {
        Log.d("LEDTestService", "test start" + cycOneTime + ";" + interval + ";" + "cycNum = " + cycNum + "  num = " + num + "  times = " + times);
        // Reset on each cycle, so every cycle begins with the LED on.
        mTick = 0;
        cTimer = new CountDownTimer(cycOneTime, interval) {
            @Override
            public void onTick(long l) {

                // Even ticks switch the LED on and odd ticks switch it off: cycOneTime 2000 with
                // interval 500 gives on, off, on, off.
                switch (mTick % 2) {
                    case 0:
                        ledctr(0, 0xFF00FF00, true);
                        break;
                    case 1:
                        ledctr(0, 0xFF00FF00, false);
                        break;
                    default:
                }
                mTick++;
            }

            public void onFinish() {
                Log.d("LEDTestService", "test finish");
                // Forces the LED off, so each cycle ends dark whatever the last tick was.
                ledctr(0, 0xFF00FF00, false);
                setUiUpdata("LEDtest Success");
                resultMap.put(times, ITEM_RESULT_PASS);
                // The pause comes before isFinish, so the next cycle cannot begin until 500 after
                // the LED turns off.
                RunInHelper.ThreadSleep(500);
                isFinish = true;
            }
        }.start();


    }

    @Override
    protected void HandleItemTest() {
        try {
            interval = paramterJson.optInt("interval", 1);

            for (; num < cycNum; ) {
                isFinish = false;
                Log.d("LEDTestService", "HandleItemTest: LEDtest Start , num = " + num + "  cycNum = " + cycNum);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setUiUpdata("LEDtest Start");
                        // num is only incremented after this cycle finishes, so the index passed
                        // here matches the cycle.
                        startledtest(num);

                    }
                });

                //loop for report result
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

            setUiUpdata("LEDtest Finish");
            Log.d("LEDTestService", "HandleItemTest: LEDtest Finish , num = " + num + "  cycNum = " + cycNum);

            resultMap.put(cycNum, ITEM_RESULT_FINISH);

            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LEDTestService", "HandleItemTest: LEDtest fail , num = " + num + "  cycNum = " + cycNum);
            Log.e("LEDTestService", e);
            // An exception marks the current cycle failed and puts the finish marker right after
            // it instead of at cycNum.
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        total_time = cycOneTime;
        // IfManager has to be set here, before any ledctr call, since every LED change goes
        // through it.
        IfManager = ((RunInTestIIApplication) getApplication()).getInterfaceManager();
        Log.d("LEDTestService", "onCreate new interface");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LEDTestService", "onDestroy");

    }

}
