/*
 * Static helpers shared by the run-in screens and receivers. They keep a process-wide context that
 * setAppContext stores and that getAppContext and getItemControlIntent read. They also start and
 * stop the base, cycle control and battery services, and end the app's own process from a
 * background thread. getItemControlIntent reads the package name from the stored context, so
 * setAppContext must run before it; RunInRebootReceiver and RunInTestII both call setAppContext on
 * entry.
 */
package com.factory.runintestii;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;

import com.factory.runintestii.base.BaseService;
import com.factory.runintestii.item.BatteryService;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;
import com.factory.runintestii.view.ItemConfig_test;

public class RunInHelper {
    private static Context mAppContext = null;
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * killMyPid starts this thread. It pauses one second, then clears the run-in testing flag
     * before killing its own process, because the process ends at killProcess.
     */
    private static Thread mThread = new Thread() {
        boolean isThreadFinished = false;
        public void run() {
            if (!isThreadFinished) {
                ThreadSleep(1000);
                Log.d("RunInHelper", "kill mypid");
                ProcessData.setIsRunInTesting(false);
                Process.killProcess(Process.myPid());
                isThreadFinished = true;
            }
        }
    };

    /**
     * Returns early on a null context. Otherwise it stops the base service, closes the item-config
     * screen if its static instance is set, and stops the cycle control service last.
     */
    public static void StopCycleService(Context ctx) {
        Log.d("RunInHelper", "StopCycleService!!");
        if (ctx == null) {
            Log.e("RunInHelper", "context is null");
            return;
        }

        ctx.stopService(new Intent(ctx, BaseService.class));
        if (ItemConfig_test.mItemConfig_test != null) {
            ItemConfig_test.mItemConfig_test.finish();
        }
        ctx.stopService(new Intent(ctx, CycleControlService.class));
    }

    /**
     * An interrupt is logged and swallowed, so the caller carries on, possibly before the full
     * wait has passed.
     */
    public static void ThreadSleep(long wait_time) {
        try {
            Thread.sleep(wait_time);
        } catch (InterruptedException e) {
            Log.e("RunInHelper", "ThreadSleep error");
        }
        return;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * The new-task flag lets a service or receiver context start an activity with this intent. The
     * item name, both indices and the action all travel as extras, and setting the package keeps
     * the intent inside this app.
     */
    public static Intent getItemControlIntent(String item_name, int section_index, int item_index, String item_action) {
        Intent itemInfoIntent = new Intent();
        itemInfoIntent.setAction(item_action);
        Log.d("RunInHelper", "index = " + item_index + ",action = " + item_action);
        itemInfoIntent.setPackage(mAppContext.getPackageName());
        itemInfoIntent.putExtra("current_item_name", item_name);
        itemInfoIntent.putExtra("current_section_index", section_index);
        itemInfoIntent.putExtra("current_item_index", item_index);
        itemInfoIntent.putExtra("current_item_action", item_action);
        itemInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return itemInfoIntent;
    }

    public static boolean isEmpty(String s) {
        boolean result = false;
        // Treats null, the empty string and the literal text "null" alike, so a value stored as
        // "null" counts as missing.
        if (s == null || s.equals("") || s.equals("null") || s.length() == 0) {
            result = true;
        }
        return result;
    }

    public static void killMyPid() {
        mThread.start();
    }

    public static void setAppContext(Context ctx) {
        mAppContext = ctx;
    }

    public static void startBatteryService(Context ctx) {
        ctx.startService(new Intent(ctx, BatteryService.class));
    }

    public static void stopBatteryService(Context ctx) {
        Log.d("RunInHelper", "StopBatteryService!!");
        if (ctx == null) {
            Log.e("RunInHelper", "context is null");
            return;
        }

        ctx.stopService(new Intent(ctx, BatteryService.class));
    }

}
