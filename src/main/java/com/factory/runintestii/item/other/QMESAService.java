/*
 * Runs the QMESA memory test once on a worker thread through the application's interfaceManager
 * shell, saves its output to a file, and records PASS if the output contains All DONE, otherwise
 * FAIL. HandleItemTest starts the worker, waits at least cycOneTime, then polls isFinish before
 * reporting resultMap. The worker uses the ifManager that onCreate sets, and both threads share
 * isFinish and resultMap.
 */
package com.factory.runintestii.item.other;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.io.File;
import java.io.FileWriter;

public class QMESAService extends ItemBackgroundService {
    public String TAG = "QMESATestService";
    private interfaceManager ifManager;
    private boolean isFinish;
    /**
     * Key for this run's verdict; it is post-incremented, so a single run writes key 0.
     */
    private int num = 0;

    /**
     * Blocks on Shell_cmd until QMESA returns its output. The output overwrites
     * data/anr/memory_QMESATest.txt, and the verdict depends only on whether it contains All DONE.
     */
    private void MemoryTest() {
        Log.d(this.TAG, "begin to run test QMESA test");
        try {
            // Fixed arguments set the size range, total size, error checking, a 10-second run and
            // 8 threads, so how long HandleItemTest waits depends on when this command returns.
            String cmd = "/vendor/bin/QMESA  -startSize 2MB -endSize 8MB -totalSize 64MB -errorCheck T -secs 10 -numThreads 8";
            Log.d(this.TAG, "QMESA test cmd is : " + cmd);
            String result = this.ifManager.Shell_cmd(cmd);
            File send_file = new File("data/anr/memory_QMESATest.txt");
            // Recreated on every run, so the file holds only the latest output.
            if (!send_file.exists()) {
                send_file.createNewFile();
            } else {
                send_file.delete();
                send_file.createNewFile();
            }
            FileWriter fw = new FileWriter(send_file);
            fw.flush();
            fw.write(result);
            fw.close();
            if (result.contains("All DONE")) {
                Log.d(this.TAG, "QMESA result = success");
                setUiUpdata("QMESA PASS");
                this.resultMap.put(this.num++, ITEM_RESULT_PASS);
            } else {
                Log.d(this.TAG, "QMESA result =  fail ");
                setUiUpdata("QMESA FAIL");
                this.resultMap.put(this.num++, ITEM_RESULT_FAIL);
            }
            if (this.isDestroy) {
                Log.d(this.TAG, "isDestroy = " + this.isDestroy);
            }
            this.isFinish = true;
        } catch (Exception e) {
            // An exception records FAIL under the next key instead of a verdict from the output.
            this.resultMap.put(this.num++, ITEM_RESULT_FAIL);
            e.printStackTrace();
            Log.d(this.TAG, "QMESA test fail , Exception");
        }
    }

    @Override
    protected void HandleItemTest() {
        try {
            setUiUpdata("QMESA Start");
            Log.d(this.TAG, "HandleItemTest: QMESA Start");
            this.isFinish = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    QMESAService.this.MemoryTest();
                }
            }).start();
            // After cycOneTime it waits until MemoryTest has finished, so its key is written
            // before setItemResult is called.
            RunInHelper.ThreadSleep(this.cycOneTime);
            while (!this.isFinish) {
                RunInHelper.ThreadSleep(500);
                if (this.isDestroy) {
                    break;
                }
            }
            RunInHelper.ThreadSleep(1000);
            setUiUpdata("QMESA Finish");
            Log.d(this.TAG, "HandleItemTest: QMESA Finish");
            // FINISH goes under cycNum, apart from the verdict stored at key 0.
            this.resultMap.put(this.cycNum, ITEM_RESULT_FINISH);
            setItemResult(this.resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(this.TAG, e);
            // This is an exception in the controlling thread; it records FAIL under the current
            // key without advancing num.
            this.resultMap.put(this.num, ITEM_RESULT_FAIL);
            Log.d(this.TAG, "HandleItemTest: e = " + e);
            this.resultMap.put(this.cycNum, ITEM_RESULT_FINISH);
            setItemResult(this.resultMap);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo mi = new MemoryInfo();
        am.getMemoryInfo(mi);
        // MemoryTest calls Shell_cmd on this object, so it has to be set before the worker runs.
        this.ifManager = ((RunInTestIIApplication) getApplication()).getInterfaceManager();
        Log.d(this.TAG, "onCreate(): ifManager = " + this.ifManager);
    }

    @Override
    public void onDestroy() {
        Log.d(this.TAG, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(this.TAG, "onStart +++");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
