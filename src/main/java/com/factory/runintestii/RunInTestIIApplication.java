/*
 * Sets up state for the whole process. onCreate creates the hardware interface manager, publishes
 * the application and its context in static fields, and loads the saved report map into
 * ItemBaseActivity. getHardwareInfo asks the manager for hardware information only while the cache
 * is empty and keeps the result for later calls.
 */
package com.factory.runintestii;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;

import com.factory.hardwareInterface.HardwareInfo;
import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.Log;

public class RunInTestIIApplication extends Application {
    public static Context appCtx = null;
    private static RunInTestIIApplication runInTestIIApplication;
    private static HardwareInfo mHdInfo = null;
    private interfaceManager IfManager;

    /**
     * Depends on onCreate having set runInTestIIApplication. A remote failure leaves the cache
     * null, so the next call tries again.
     */
    public static HardwareInfo getHardwareInfo() {
        long init_time = System.currentTimeMillis();
        Log.d("RunInTestIIApplication", "start getHardwareInfo time:" + init_time);

        if (mHdInfo == null) {
            try {
                mHdInfo = runInTestIIApplication.IfManager.getHardwareInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // An absolute timestamp, not an elapsed time; only the log uses it.
        long process_time = System.currentTimeMillis();
        Log.d("RunInTestIIApplication", "end getHardwareInfo time:" + process_time);
        return mHdInfo;
    }

    public static RunInTestIIApplication getRunInTestIIApplication() {
        return runInTestIIApplication;
    }

    public interfaceManager getInterfaceManager() {
        return IfManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long init_time = System.currentTimeMillis();
        Log.d("RunInTestIIApplication", "onCreate time:" + init_time + "ms");

        // Created once per process. RunInRebootReceiver reads it through getInterfaceManager and
        // returns early if it is null.
        IfManager = new interfaceManager(getApplicationContext());

        // Published before appCtx and the report load, so static lookups after this line find the
        // instance.
        runInTestIIApplication = this;

        long process_time = System.currentTimeMillis() - init_time;
        Log.d("RunInTestIIApplication", "onCreate end:" + process_time + "ms");

        appCtx = this;

        // Loaded at process start so that the report map exists before any activity reads it;
        // RunInTestII clears it when a new run starts.
        ItemBaseActivity.runinReportMap = FileUtils.reportRead(this);
    }

    @Override
    public void onTerminate() {
        // Cleared before the process exits, so static lookups get null.
        runInTestIIApplication = null;
        super.onTerminate();
        System.exit(0);
    }
}
