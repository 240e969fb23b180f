/*
 * Runs an infrared emitter item. For each of cycNum cycles it fetches the ConsumerIrManager; if
 * the device reports an emitter, it sends one fixed pattern and records a pass, and otherwise it
 * records a fail. Each cycle is posted to handler while HandleItemTest polls isFinish, so the
 * handler work sets isFinish on both paths.
 */
package com.factory.runintestii.item.software;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/****************************************
 * 功能说明:
 * InfraredService 测试
 *
 * 参数说明:
 * "interval"
\****************************************/


public class InfraredService extends ItemBackgroundService {

    private ConsumerIrManager mCIR;
    /**
     * Alternating on and off durations in microseconds, as ConsumerIrManager.transmit expects: one
     * 4500 µs burst followed by one 4500 µs gap.
     */
    private static final int[] pattern = {4500, 4500};
    private int num = 0;
    private int interval;

    private int transmit_times = 5;

    private void initInfrared() {
        Log.d("InfraredService", "initInfrared: transmit_times: " + transmit_times);
        // Fetched again on every cycle, then followed by a 500 pause before use.
        mCIR = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);
        RunInHelper.ThreadSleep(500);
    }

    private void transmit() {
        if (!mCIR.hasIrEmitter()) {
            Log.e("InfraredService", "not find infrared");

            setUiUpdata("Infrared Fail");
            resultMap.put(num, ITEM_RESULT_FAIL);
            isFinish = true;
            return;
        }

        // 38400 is the carrier frequency in hertz.
        mCIR.transmit(38400, pattern);
        Log.d("InfraredService", "transmit: ");
        setUiUpdata("Infrared Success");
        resultMap.put(num, ITEM_RESULT_PASS);

        isFinish = true;
    }


    @Override
    protected void HandleItemTest() {
        try {
            interval = paramterJson.optInt("interval", 1);


            for (; num < cycNum; ) {
                isFinish = false;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initInfrared();
                        transmit();
                        // Runs after isFinish is already true, so the polling loop can move on
                        // while this pause holds the handler; the next cycle's post queues behind
                        // it.
                        RunInHelper.ThreadSleep(interval);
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
            // The finish marker goes under cycNum; on an exception the fail goes under num and the
            // finish marker under num + 1.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("InfraredService", e);
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }


    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

}
