/*
 * Runs the memtester binary over the memory that was available at creation, on a worker thread,
 * for a set time; it logs every output line and records a failure for each line that contains
 * fail. onCreate works out the binary path and the size in MiB. HandleItemTest starts the worker,
 * lets it run for cycOneTime, clears isExit so the worker stops reading, waits for isFinish and
 * then reports resultMap. The two threads share isExit, isFinish and resultMap.
 */
package com.factory.runintestii.item.other;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.factory.runintestii.Constants;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class MemtesterService extends ItemBackgroundService {
    public String TAG = "MemtesterService";
    /**
     * Available memory in MiB measured in onCreate, passed to memtester as the size to test.
     */
    private long Mem;
    /**
     * True while the worker may keep reading output; HandleItemTest clears it once cycOneTime has
     * passed.
     */
    private boolean isExit;
    private boolean isFinish;
    private String memtester_file = "/vendor/bin/memtester";
    /**
     * Next resultMap key for a failure. It starts at 2, so failure keys never land on key 0, where
     * HandleItemTest writes PASS.
     */
    private int num = 2;

    /**
     * Copies each output line to data/anr/memory_test.txt with CRLF endings. It stops when output
     * ends, when isExit is cleared or when the service is destroyed, and sets isFinish only if it
     * completes without an exception.
     */
    private void MemoryTest() {
        String cmd;
        Log.d(this.TAG, "begin to run test MemoryTest test");
        try {
            // With Mem = 1500 this yields "<memtester path> 1500M 2": 1500 MiB, two loops.
            cmd = this.memtester_file + " " + this.Mem + "M" + " " + 2;
            Log.d(this.TAG, "MemoryTest test cmd is --- " + cmd);
            Process pro = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(pro.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            FileOutputStream fos = new FileOutputStream(new File("data/anr/memory_test.txt"));
            while (true) {
                String line = input.readLine();
                // Once isExit is false, the line just read is dropped and reading stops, even if
                // memtester is still producing output.
                if (line == null || !this.isExit) {
                    break;
                }
                if (line.contains("fail")) {
                    Log.d(this.TAG, "MemoryTester test fail ");
                    Log.i(this.TAG, "MemoryTester resule = false");
                    setUiUpdata("MemTest Fail");
                    // Each failing line adds FAIL under a new key, so three failures fill keys 2,
                    // 3 and 4.
                    this.resultMap.put(this.num++, ITEM_RESULT_FAIL);
                }
                fos.write(line.getBytes());
                fos.write("\r\n".getBytes());
                if (this.isDestroy) {
                    break;
                }
            }
            fos.flush();
            input.close();
            ir.close();
            fos.close();
            this.isFinish = true;
        } catch (Exception e) {
            this.resultMap.put(this.num++, ITEM_RESULT_FAIL);
            e.printStackTrace();
            Log.d(this.TAG, "MemoryTest test fail , Exception : " + e);
        }
    }

    @Override
    protected void HandleItemTest() {
        try {
            setUiUpdata("MemTest Start");
            Log.d(this.TAG, "HandleItemTest: MemTest Start");
            this.isFinish = false;
            this.isExit = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MemtesterService.this.MemoryTest();
                }
            }).start();
            // This sleep sets how long the test runs; clearing isExit afterwards ends the worker's
            // read loop.
            RunInHelper.ThreadSleep(this.cycOneTime);
            this.isExit = false;
            while (!this.isFinish) {
                RunInHelper.ThreadSleep(500);
                if (this.isDestroy) {
                    break;
                }
            }
            RunInHelper.ThreadSleep(1000);
            setUiUpdata("MemTest Finish");
            Log.d(this.TAG, "HandleItemTest: MemTest Finish");
            // PASS is always written under key 0, so a run with failures shows PASS at 0 and FAIL
            // from key 2 upwards.
            this.resultMap.put(0, ITEM_RESULT_PASS);
            this.resultMap.put(this.cycNum, ITEM_RESULT_FINISH);
            setItemResult(this.resultMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(this.TAG, "" + e);
            this.resultMap.put(this.num, ITEM_RESULT_FAIL);
            Log.d(this.TAG, "HandleItemTest: e = " + e);
            this.resultMap.put(this.cycNum, ITEM_RESULT_FINISH);
            setItemResult(this.resultMap);
        }
    }

    /**
     * Returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the field's default path with the binary under RUNIN_DDRFILE_PATH.
        this.memtester_file = Constants.RUNIN_DDRFILE_PATH + "/" + "memtester";
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo mi = new MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem in bytes divided by 2^20 gives MiB; for example 1610612736 bytes gives 1536.
        this.Mem = mi.availMem / 1048576L;
        Log.d(this.TAG, "onCreate: Mem = " + this.Mem);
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
