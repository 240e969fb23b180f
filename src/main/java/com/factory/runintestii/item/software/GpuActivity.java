/*
 * Runs a GPU stress item in an activity. On every tick of a cycOneTime countdown, a GpuView added
 * to the layout is driven through five drawing calls and one rotation in turn, and this repeats
 * for cycNum cycles. HandleItemTest posts each cycle to handler and polls isFinish. When the
 * cycles end, it reports the result map and closes the activity.
 */
package com.factory.runintestii.item.software;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;

import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.view.GpuView;

/****************************************
 * 功能说明:
 *
 * 参数说明:
 *          "interval"（刷新间隔）
\****************************************/

public class GpuActivity extends ItemBaseActivity {

    private GpuView view = null;
    private CountDownTimer cTimer = null;
    private int interval;
    /**
     * Tick counter shared by all cycles and never reset, so each cycle continues the rotation
     * where the previous one stopped.
     */
    private int mtick = 0;
    private int num = 0;
    private boolean isFinish;

    private void startTest(final int num) {
        cTimer = new CountDownTimer(cycOneTime, interval) {
            @Override
            public void onTick(long l) {
                mtick++;

                // mtick is raised before the switch, so the first tick runs run2: ticks 1 to 6
                // give run2, run3, run4, run5, the 0→180 rotation, then run1.
                switch (mtick % 6) {
                    case 0:
                        view.run1();
                        break;
                    case 1:
                        view.run2();
                        break;
                    case 2:
                        view.run3();
                        break;
                    case 3:
                        view.run4();
                        break;
                    case 4:
                        view.run5();
                        break;
                    case 5:
                        view.applyRotation(0, 180);
                        break;
                    default:
                }
            }

            public void onFinish() {
                Log.d("GpuActivity", "setItemResult ITEM_RESULT_PASS");
                // Stores the result under the cycle index passed in, not under the field.
                resultMap.put(num, ITEM_RESULT_PASS);
                isFinish = true;
            }
        }.start();
    }

    @Override
    protected void HandleItemTest() {

        try {
            // Reads from ForeParamterJson rather than paramterJson; the tick interval defaults to
            // 1.
            interval = ForeParamterJson.optInt("interval", 1);

            for (; num < cycNum; ) {
                Log.d("GpuActivity", "item times:" + num);
                isFinish = false;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // num only changes after this cycle's isFinish is seen, so the posted
                        // runnable reads the current cycle index.
                        startTest(num);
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

            Log.d("GpuActivity", "item is over");
            // With cycNum 2, keys 0 and 1 hold passes and key 2 holds the finish marker.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
            // Reached on normal completion and after an exit through isDestroy; the exception path
            // reports its results without closing the activity.
            GpuActivity.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GpuActivity", e);
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glpainter);
        // The GpuView is created in code and placed inside the layout's gpu_view container.
        RelativeLayout gpu_content = (RelativeLayout) findViewById(R.id.gpu_view);
        view = new GpuView(this);
        view.setFocusable(true);
        gpu_content.addView(view);

    }

    @Override
    protected void onDestroy() {
        Log.d("GpuActivity", "item is destroy");
        super.onDestroy();
    }

}
