/*
 * Serves as the base for test-item services: it reads the item's identity and parameters from the
 * start intent, runs the subclass's HandleItemTest and records the results it reports.
 * onStartCommand parses the intent and then runs HandleItemTest on a new single-thread executor;
 * onBind parses only the item index and calls it directly. Subclasses report outcomes through
 * setItemResult or setItemResult_Immediately, which update the shared per-item counts in
 * ItemBaseActivity.runinReportMap, write a state report line per result and schedule the report
 * save. Text for the screen goes through setUiUpdata, which posts to a main-thread handler that
 * forwards it to DefaultItemActivity's static listener. An optional timeout timer is built from
 * the cycle time and set going only by startTimer.
 */
package com.factory.runintestii.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ReportUtil;
import com.factory.runintestii.utils.ResultUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemBackgroundService extends BaseService {

    protected static ItemBackgroundService main = null;
    protected CountDownTimer cTimer;

    private Context context;
    private int mCurrentItemIndex = -1;
    private String mCurrentItemAction = null;
    /**
     * cycNum is reset from the intent on every start, while cycOneTime changes only when a
     * non-empty "cyconetime" extra is given.
     */
    public int cycNum = 1, cycOneTime = 1;
    private String itemName = "";
    private int mSection = 0;
    protected int FailNum = 500;
    private int TimeOutFailNum = 200;
    private float TimeOutRate = 1.5f;
    protected JSONObject paramterJson = new JSONObject();
    protected Map<Integer, Integer> resultMap;

    protected boolean isFinish;
    protected boolean isDestroy;
    private boolean getItemIndexByIntent(Intent intent) {

        // The index is cleared first, so a null intent or a missing index leaves it at -1 and
        // returns false; any other index is accepted.
        mCurrentItemIndex = -1;
        if (intent == null) {
            Log.e("ItemBackgroundService", "intent is null!");
            return false;
        }

        itemName = intent.getStringExtra("current_item_name");
        mSection = intent.getIntExtra("current_section_index", -1);

        int tmpIndex = intent.getIntExtra("current_item_index", -1);
        mCurrentItemAction = intent.getStringExtra("current_item_action");

        if (tmpIndex == -1) {
            Log.e("ItemBackgroundService", "index = -1 invalid");
            return false;
        }

        if (mCurrentItemIndex == -1) {
            mCurrentItemIndex = tmpIndex;
            return true;
        } else if (mCurrentItemIndex != tmpIndex) {

            mCurrentItemIndex = tmpIndex;
            return true;
        } else {
            Log.e("ItemBackgroundService", "index order error!");
            return false;
        }
    }

    private void getParam(Intent intent) {
        cycNum = intent.getIntExtra("cycnum", 1);//设置默认值为1

        // A missing or empty value keeps the previous cycOneTime and the previous timer.
        if (intent.getStringExtra("cyconetime") == null || intent.getStringExtra("cyconetime").equals("")) {
        } else {
            // Text that is not an integer throws NumberFormatException, which getParam does not
            // catch.
            cycOneTime = Integer.parseInt(intent.getStringExtra("cyconetime")
                    .trim());
            // A new cycle time replaces the timer, so a running one is cancelled first and can't
            // set timeout later.
            if (timeout_timer != null) {
                timeout_timer.cancel();
                timeout_timer = null;
            }

            Log.d("ItemBackgroundService", "getParam:  timeout_timer ， cycOneTime = " + cycOneTime);
            // The timer runs for 80% of cycOneTime in milliseconds with a tick interval of a full
            // cycle: "1000" gives an 800 ms timer whose onFinish sets timeout. It is only built
            // here; startTimer must be called to start it.
            timeout_timer = new CountDownTimer((long) (cycOneTime * 0.8),
                    cycOneTime) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    Log.d("ItemBackgroundService", "onFinish:  timeout = true ");
                    timeout = true;
                }
            };
        }

        // On missing or bad JSON, paramterJson keeps its earlier value, which is empty on the first
        // start.
        try {
            if (intent.hasExtra("parameter"))
                paramterJson = new JSONObject(intent.getStringExtra("parameter"));
            Log.i("ItemBackgroundService", "paramterJson:" + paramterJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ItemBackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ItemBackgroundService", "onBind");
        // Only the item index is read on bind; cycle time and parameters keep the values from the
        // last start, and HandleItemTest runs on the binding thread.
        getItemIndexByIntent(intent);
        HandleItemTest();
        return super.onBind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ItemBackgroundService", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("ItemBackgroundService", "onCreate");
        isDestroy = false;
        context = this;
        main = this;
        cTimer = null;

        // Fresh per service instance; subclasses fill it and hand it to setItemResult.
        resultMap = new HashMap<Integer, Integer>();
    }

    private static Lock commonConfigLock = new ReentrantLock();

    @Override
    public void onDestroy() {
        Log.d("ItemBackgroundService", "onDestroy");
        // The timeout timer and the subclass countdown cTimer are both cancelled, so neither fires
        // after destruction.
        cancelTimer();

        if (cTimer != null) {
            cTimer.cancel();
        }
        // Both flags stay true afterwards, which HandleItemTest code can read to stop its work.
        isFinish = true;
        isDestroy = true;
        // shutdownNow interrupts a HandleItemTest still running on the executor.
        if(singleThread != null)
            singleThread.shutdownNow();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d("ItemBackgroundService", "onLowMemory");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        Log.d("ItemBackgroundService", "onRebind");
    }

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.d("ItemBackgroundService", "onStart");
    }

    private ExecutorService singleThread = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ItemBackgroundService", "onStartCommand");
        if (intent != null) {
            getItemIndexByIntent(intent);
            getParam(intent);
        }
        // Each start command creates a new executor and overwrites the field, so onDestroy shuts
        // down only the latest one.
        singleThread = Executors.newSingleThreadExecutor();
        singleThread.execute(new Runnable() {
            @Override
            public void run() {
                if (paramterJson == null) {
                    RunInHelper.ThreadSleep(500L);
                }
                Log.i("ItemBackgroundService", "HandleItemTest:" + paramterJson);
                HandleItemTest();
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract void HandleItemTest();
    protected Handler handlerPost = new Handler();
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("ItemBackgroundService", "onUnbind");

        return super.onUnbind(intent);
    }

    /**
     * A null map is ignored. Each entry is counted in the item's report: total counts entries
     * whose value is not ITEM_RESULT_FINISH, and fail counts those equal to ITEM_RESULT_FAIL. A
     * line of the form "itemName:LABEL" is added to the state report for each entry.
     */
    protected void setItemResult(Map<Integer, Integer> resultmap) {
        if (resultmap == null)
            return;
        Log.d("ItemBackgroundService", "setItemResult item name:" + itemName);
        Log.d("ItemBackgroundService", "setItemResult resultmap:" + resultmap);
        ResultUtils.setItemResultCtl(mSection, mCurrentItemIndex, resultmap);
        // Copying into a TreeMap with FileUtils' comparator makes the report lines follow that key
        // order rather than HashMap order.
        Map<Integer, Integer> resultMap = new TreeMap<Integer, Integer>(new FileUtils.mapKeyComParator());

        resultMap.putAll(resultmap);
        String str = itemName + ":";
        String data = "";

        // The report entry is created on first use with zero counts so the increments below always
        // have a target.
        if (!ItemBaseActivity.runinReportMap.containsKey(itemName)) {
            ReportUtil report = new ReportUtil();
            report.total = 0;
            report.fail = 0;
            ItemBaseActivity.runinReportMap.put(itemName, report);
        }
        for (Integer index : resultMap.keySet()) {
            if (resultMap.get(index) != ITEM_RESULT_FINISH)
            {
                ItemBaseActivity.runinReportMap.get(itemName).total++;
                if (resultMap.get(index) == ITEM_RESULT_FAIL)
                {
                    ItemBaseActivity.runinReportMap.get(itemName).fail++;
                }
            }
            if (resultMap.get(index) == 1) {
                data = data + str + "START" + "\n";
            } else if (resultMap.get(index) == ITEM_RESULT_FAIL) {
                data = data + str + "FAIL" + "\n";
            } else if (resultMap.get(index) == ITEM_RESULT_PASS) {
                data = data + str + "SUCESS" + "\n";
            } else if (resultMap.get(index) == ITEM_RESULT_FINISH) {
                data = data + str + "FINISH" + "\n";
            }
        }

        Log.d("ItemBackgroundService", "setItemResult:" + itemName +"--"+ItemBaseActivity.runinReportMap.get(itemName).total);
        // Removing any pending save before posting a new one means results arriving within a
        // second cause a single save, one second after the last call.
        handler_result.removeCallbacks(ItemBaseActivity.savaObjRunnable);
        handler_result.postDelayed(ItemBaseActivity.savaObjRunnable, 1000L);

        // The report text and a finish time stamp are written on the calling thread on each call.
        FileUtils.saveStateReport(data);
        FileUtils.saveTestTime(itemName + "finish:"
                + ResultUtils.getCurrentTime());

    }

    protected Handler handler_result = new Handler();
    /**
     * Same bookkeeping as setItemResult, but the save is posted without delay; a pending delayed
     * save is still removed first, so it runs once.
     */
    protected void setItemResult_Immediately(Map<Integer, Integer> resultmap) {
        if (resultmap == null)
            return;
        Log.d("ItemBackgroundService", "setItemResult item name:" + itemName);
        Log.d("ItemBackgroundService", "setItemResult resultmap:" + resultmap);
        ResultUtils.setItemResultCtl(mSection, mCurrentItemIndex, resultmap);
        Map<Integer, Integer> resultMap = new TreeMap<Integer, Integer>(new FileUtils.mapKeyComParator());

        resultMap.putAll(resultmap);
        String str = itemName + ":";
        String data = "";

        if (!ItemBaseActivity.runinReportMap.containsKey(itemName)) {
            ReportUtil report = new ReportUtil();
            report.total = 0;
            report.fail = 0;
            ItemBaseActivity.runinReportMap.put(itemName, report);
        }
        for (Integer index : resultMap.keySet()) {
            if (resultMap.get(index) != ITEM_RESULT_FINISH)
            {
                ItemBaseActivity.runinReportMap.get(itemName).total++;
                if (resultMap.get(index) == ITEM_RESULT_FAIL)
                {
                    ItemBaseActivity.runinReportMap.get(itemName).fail++;
                }
            }
            if (resultMap.get(index) == 1) {
                data = data + str + "START" + "\n";
            } else if (resultMap.get(index) == ITEM_RESULT_FAIL) {
                data = data + str + "FAIL" + "\n";
            } else if (resultMap.get(index) == ITEM_RESULT_PASS) {
                data = data + str + "SUCESS" + "\n";
            } else if (resultMap.get(index) == ITEM_RESULT_FINISH) {
                data = data + str + "FINISH" + "\n";
            }
        }

        Log.d("ItemBackgroundService", "setItemResult:" + itemName +"--"+ItemBaseActivity.runinReportMap.get(itemName).total);
        handler_result.removeCallbacks(ItemBaseActivity.savaObjRunnable);
        handler_result.post(ItemBaseActivity.savaObjRunnable);

        FileUtils.saveStateReport(data);
        FileUtils.saveTestTime(itemName + "finish:"
                + ResultUtils.getCurrentTime());

    }
    /**
     * The string travels through handler, so it reaches the listener on the handler's thread
     * rather than the caller's, for example from the executor.
     */
    protected void setUiUpdata(String str) {
        Message msg = handler.obtainMessage();
        msg.obj = str;
        handler.sendMessage(msg);
    }

    private CountDownTimer timeout_timer; // 超时定时器
    /**
     * Set to true when the timeout timer finishes; subclasses read it to detect that a cycle
     * overran.
     */
    protected boolean timeout = false; // 超时判断

    protected void cancelTimer() {

        Log.d("ItemBackgroundService", "cancelTimer: ");
        // Nulling the field means startTimer fails and logs until getParam builds a new timer.
        if (timeout_timer != null) {
            timeout_timer.cancel();
            timeout_timer = null;
        }
    }

    /**
     * 开启倒计时
     */
    protected void startTimer() {

        Log.d("ItemBackgroundService", "startTimer: ");

        // Calling start on a running CountDownTimer restarts its countdown.
        if (timeout_timer != null) {

            timeout_timer.start();
        } else
            Log.d("ItemBackgroundService", "startTimer fail : timeout_timer = null");
    }

    /**
     * Created when the service is constructed, so messages are handled on that thread's looper,
     * the main thread for a started service.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            if (msg.obj != null) {

                // Without a listener, which DefaultItemActivity creates in onCreate, there is no
                // screen to update, so the service stops itself.
                if (DefaultItemActivity.messageListener != null)
                    DefaultItemActivity.messageListener.setUiUpdataStatus((String) msg.obj);
                else
                    ItemBackgroundService.this.stopSelf();


            }
        }
    };
}
