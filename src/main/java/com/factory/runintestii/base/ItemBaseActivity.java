/*
 * Base screen for one run-in test item. onCreate reads the item's identity, cycle counts and an
 * optional JSON parameter from the launching intent. It then runs the subclass's HandleItemTest on
 * a single background thread, but only when an item index is present. Subclasses report outcomes
 * through setItemResult, which forwards them to ResultUtils, appends one state line per key to the
 * state report and updates per-item pass/fail tallies in the static runinReportMap. That map is
 * saved to a file one second later. onDestroy cancels cTimer, raises the isFinish and isDestroy
 * flags that the running test can poll, and shuts down the executor.
 */
package com.factory.runintestii.base;

import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FAIL;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_FINISH;
import static com.factory.runintestii.base.BaseService.ITEM_RESULT_PASS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ReportUtil;
import com.factory.runintestii.utils.ResultUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemBaseActivity extends BaseActivity {
    protected boolean isFinish;
    private String mCurrentItemAction = null;
    private String itemName = "";
    private int mSection = 0;
    private int mCurrentItemIndex = -1;
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static Activity baseMainActiviy;
    public static final Object itemResultObj = new Object();
    protected Map<Integer, Integer> resultMap;
    protected Handler handler1 = new Handler();
    protected Handler handler = new Handler();

    protected CountDownTimer cTimer;
    protected boolean isDestroy;
    private Context contextbase;

    protected JSONObject ForeParamterJson = new JSONObject();

    /**
     * Pass/fail tallies keyed by item name, shared by every item activity through the static
     * field; savaObjRunnable writes the whole map to report.dat.
     */
    public static Map<String, ReportUtil> runinReportMap = new ConcurrentHashMap<>();
    public int cycNum = 1;
    public int cycOneTime = 1;
    protected int FailNum = 500;
    private int TimeOutFailNum = 200;
    private float TimeOutRate = 1.5f;
    private static ItemBackgroundService mService = null;
    private ExecutorService singleThread;


    protected abstract void HandleItemTest();

    /**
     * A single static instance, so setItemResult can remove a pending save with removeCallbacks
     * before posting a new one.
     */
    public static Runnable savaObjRunnable = () -> FileUtils.saveObject(RunInTestIIApplication.appCtx, (Serializable) runinReportMap, "report.dat");

    /**
     * Missing extras fall back to -1 for the section and item index and to 1 for cycnum.
     * cyconetime is parsed only when present and non-empty, trimmed first, so " 3 " gives 3. A
     * "parameter" extra that is missing or not valid JSON leaves ForeParamterJson unchanged.
     */
    private void getParam(Intent intent) {
        itemName = intent.getStringExtra("current_item_name");
        mSection = intent.getIntExtra("current_section_index", -1);
        mCurrentItemAction = intent.getStringExtra("current_item_action");
        mCurrentItemIndex = intent.getIntExtra("current_item_index", -1);
        Log.d("ItemBaseActivity", "Activity mCurrentItemAction = " + mCurrentItemAction + "Activity mCurrentItemIndex = " + mCurrentItemIndex);
        cycNum = intent.getIntExtra("cycnum", 1);
        if (intent.getStringExtra("cyconetime") != null && !intent.getStringExtra("cyconetime").equals(""))
            cycOneTime = Integer.parseInt(intent.getStringExtra("cyconetime").trim());
        try {
            if (intent.hasExtra("parameter"))
                ForeParamterJson = new JSONObject(intent.getStringExtra("parameter"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contextbase = this;
        baseMainActiviy = this;
        isDestroy = false;
        cTimer = null;
        resultMap = new HashMap<>();
        Intent intent = getIntent();
        if (intent != null)
            getParam(intent);
        // The index is read again straight from the intent; -1 means the extra was absent, and
        // then no test thread is started.
        int itemIndex = intent.getIntExtra("current_item_index", -1);
        String itemAction = intent.getStringExtra("current_item_action");

        Log.d("ItemBaseActivity", "mAbsItemIndex = " + itemIndex);
        Log.d("ItemBaseActivity", "mAbsItemAction = " + itemAction);

        if (itemIndex == -1) {
            Log.e("ItemBaseActivity", "Error, itemIndex = -1");
            return;
        }
        // HandleItemTest runs off the UI thread; shutdown in onDestroy does not interrupt it, so a
        // long test has to watch isFinish or isDestroy to stop.
        singleThread = Executors.newSingleThreadExecutor();
        singleThread.execute(new Runnable() {
            @Override
            public void run() {
                HandleItemTest();
            }
        });
    }


    @Override
    protected void onDestroy() {
        Log.d("ItemBaseActivity", "onDestroy");
        if (cTimer != null)
            cTimer.cancel();
        isFinish = true;
        isDestroy = true;
        if (singleThread != null)
            singleThread.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys are passed through as given; values are result codes. A null map is ignored, so nothing
     * is recorded or saved.
     */
    public void setItemResult(final Map<Integer, Integer> result) {
        if (result == null)
            return;
        Log.d("ItemBaseActivity", "setItemResult " + "result = " + result + "mCurrentItemAction" + mCurrentItemAction + "Activity mCurrentItemIndex = " + mCurrentItemIndex);
        ResultUtils.setItemResultCtl(mSection, mCurrentItemIndex, result);

        // The TreeMap orders keys with FileUtils.mapKeyComParator, so the state lines are written
        // in that key order, not the input map's order.
        Map<Integer, Integer> sorted = new TreeMap<Integer, Integer>(new FileUtils.mapKeyComParator());
        sorted.putAll(result);
        String strState = "";
        String reportError = itemName + ":";

        // The first result for an item name creates its tally at zero.
        if (!runinReportMap.containsKey(itemName)) {
            ReportUtil report = new ReportUtil();
            report.total = 0;
            report.fail = 0;
            runinReportMap.put(itemName, report);
        }
        // result codes: 1 start, 2 fail, 3 success, 4 finish
        for (Integer integer : sorted.keySet()) {
            // Only PASS and FAIL count toward total. For example, values START, PASS and FAIL add
            // 2 to total and 1 to fail. START and FINISH only produce state lines.
            if (sorted.get(integer) == ITEM_RESULT_PASS || sorted.get(integer) == ITEM_RESULT_FAIL) {
                runinReportMap.get(itemName).total++;
                if (sorted.get(integer) == ITEM_RESULT_FAIL)
                    runinReportMap.get(itemName).fail++;
            }
            if (sorted.get(integer) == 1)
                strState += reportError + "START" + "\n";
            else if (sorted.get(integer) == ITEM_RESULT_FAIL)
                strState += reportError + "FAIL" + "\n";
            else if (sorted.get(integer) == ITEM_RESULT_PASS)
                strState += reportError + "SUCESS" + "\n";
            else if (sorted.get(integer) == ITEM_RESULT_FINISH)
                strState += reportError + "FINISH" + "\n";
        }
        FileUtils.saveStateReport(strState);

        //save time info
        FileUtils.saveTestTime(itemName + "finish:" + ResultUtils.getCurrentTime());
        // Removing and re-posting coalesces bursts of results: calls less than a second apart lead
        // to one save, one second after the last call.
        handler1.removeCallbacks(savaObjRunnable);
        handler1.postDelayed(savaObjRunnable, 1000);

    }

}
