/*
 * Runs cycNum sleep rounds. Each round sets a wall-clock wake-up alarm sleeptime milliseconds
 * ahead, puts the device to sleep, and waits for the alarm's broadcast. The receiver, registered
 * in onCreate, takes a full wake lock to turn the screen on and judges the round by the time since
 * the alarm was set. After wakeuptime, a helper thread sets isFinish. HandleItemTest polls that
 * flag every 500 ms, so mSleepStartTime, num and isFinish are shared by the loop, the receiver and
 * the helper thread.
 */
package com.factory.runintestii.item.software;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

public class SystemSleepService extends ItemBackgroundService {
    private static final String TAG = "SystemSleepService";
    private long mSleepStartTime = 0;
    public static boolean isSleep = false;
    private Context context;
    private int sleeptime;
    private int wakeuptime;
    private int num = 0;
    /**
     * This class's own completion flag, which hides the isFinish of ItemBackgroundService; the
     * loop and the helper thread both use this one.
     */
    private boolean isFinish;
    private PowerManager pm = null;
    private WakeLock wl = null;

    private BroadcastReceiver wackUpReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.factory.runintestii.sleeptest".equals(intentAction)) {
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken. A new lock is
                // created on each wake-up, and wl holds the latest one; the earlier one is
                // released first.
                if (wl != null && wl.isHeld())
                    wl.release();
                wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP), "SystemSleepService");
                Log.d(TAG, "acquire wakelock");
                wl.acquire();

                Log.d(TAG, " mSleepStartTime = " + mSleepStartTime);
                // Wall-clock time since enterIntoSleep set the alarm, which is the requested sleep
                // plus any delay in delivering the alarm.
                long interval = System.currentTimeMillis() - mSleepStartTime;
                Log.d(TAG, " mSleepTimerInterval = " + interval);

                // 10 * 60 * 1000 = 600000 ms, so a wake-up more than ten minutes after the alarm
                // was set fails the round: a 600001 ms gap fails, a 2000 ms gap passes.
                if (interval > (10 * 60 * 1000)) { // test fail
                    Log.d(TAG, "sleep test is fail!");

                    resultMap.put(num, ITEM_RESULT_FAIL);
                    setUiUpdata("Sleep Fail");
                } else {
                    Log.d(TAG, "sleep test is pass!");
                    resultMap.put(num, ITEM_RESULT_PASS);
                    setUiUpdata("Sleep Success");
                }

                // The wait runs on a new thread so the receiver returns at once; the next round
                // starts only after wakeuptime has passed with the screen on.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        RunInHelper.ThreadSleep(wakeuptime);
                        isFinish = true;
                    }
                }).start();

            }
        }
    };

    /**
     * The alarm time is absolute (now + sleeptime, in milliseconds), and RTC_WAKEUP makes it wake
     * the device. FLAG_CANCEL_CURRENT replaces any pending intent with request code 0, so only the
     * latest round's alarm can fire.
     */
    private void enterIntoSleep() {
        Log.d(TAG, "enterIntoSleep");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
        long currentTimeMillis = System.currentTimeMillis();
        long delay = sleeptime;
        Intent intent_normal = new Intent("com.factory.runintestii.sleeptest");
        mSleepStartTime = System.currentTimeMillis();
        
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis + delay,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent_normal, PendingIntent.FLAG_CANCEL_CURRENT));
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // goToSleep is given the current uptime as the event time; a null PowerManager skips
            // sleeping while the alarm still stands.
            pm.goToSleep(SystemClock.uptimeMillis());
        }
    }

    private void registerWackUpBrocast() {
        Log.d(TAG, "registerWifiReceiver");
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.factory.runintestii.sleeptest");
        registerReceiver(this.wackUpReceiver, localIntentFilter);
    }

    private void startSystemSleep() {
        enterIntoSleep();
    }

    private void unRegisterWackUpBrocast() {
        Log.d(TAG, "unRegisterWackUpBrocast");
        if (null != wackUpReceiver) {
            unregisterReceiver(wackUpReceiver);
        }
    }

    @Override
    protected void HandleItemTest() {
        try {
            sleeptime = paramterJson.optInt("sleeptime", 10);
            wakeuptime = paramterJson.optInt("wakeuptime", 10);

            while (num < cycNum) {
                setUiUpdata("Sleep start");
                isFinish = false;
                RunInHelper.ThreadSleep(500);
                startSystemSleep();
                // This wait ends only when the helper thread started by the receiver sets
                // isFinish.
                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                }
                num++;
            }
            setUiUpdata("Sleep Finish");
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e);
            resultMap.put(num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context supplies the application context for the PendingIntent. The receiver is
        // registered before any round so that the first alarm's broadcast is caught.
        context = this;
        isSleep = true;
        registerWackUpBrocast();
    }

    @Override
    public void onDestroy() {
        unRegisterWackUpBrocast();
        Log.d(TAG, "onDestroy()");
        isSleep = false;
        Log.d(TAG, "release wakelock");
        // the wake lock only exists once the first wake-up alarm has fired
        if (wl != null) {
            wl.release();
        }
        super.onDestroy();

    }
}
