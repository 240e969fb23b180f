/*
 * Runs a CPU burn-in item. It launches one or more copies of an external load program, samples
 * overall CPU usage from /proc/stat once a second, and shows the latest percentage until a
 * cycOneTime countdown ends. HandleItemTest waits in a polling loop and posts the start-up to
 * handler: startCpuTest spawns the load and the sampler, startTest arms the timer, and
 * setCpuValueText starts the display thread. The sampler and the display share the start/stop
 * counters and cpuUsedPercent through fields. The load is killed when the timer ends and again
 * when the item or the service stops.
 */
package com.factory.runintestii.item.software;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.factory.runintestii.Constants;
import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/****************************************
 * 功能说明:
 *
 * 参数说明:
 *      CPU老化 ：
 *          开启CPU核数，时长
 *      返回说明 : 检测前需调用 startTestCpuUsed() 检测后调用 stopTestCpuUsed() 可获取区间的平均CPU 占用率
 *      getCpuTemp 为 cpu 温度
 *
 *      "interval"（计时间隔）
 *      "cpu_thread_num"（开启CPU核数）
\****************************************/

public class CpuService extends ItemBackgroundService {
    /**
     * Command line that starts one load process; built in onCreate from
     * Constants.RUNIN_CPUFILE_PATH.
     */
    private String cpuFile;
    private Handler timehandler = null;
    private Thread cpuThread = null;
    private int interval;
    private String killCpuFile;

    /**
     * Keeps the display thread in setCpuValueText looping; set true in onCreate and false when the
     * test ends or the service is destroyed.
     */
    private boolean isShow_Text = false;
    /**
     * Summed tick counts from the first /proc/stat line; the start pair is the opening snapshot of
     * a window and the stop pair is its closing one.
     */
    public long startTotal = 0;
    public long startIdle = 0;
    public long stopTotal = 0;
    public long stopIdle = 0;
    /**
     * Last computed usage percentage; it keeps its previous value whenever a window cannot be
     * computed.
     */
    public int cpuUsedPercent = 0;


    private int cpu_thread_num;
    private boolean isFinish;


    /**
     * Closes the current one-second window and opens the next. Stop must run first because
     * startTestCpuUsed clears all four counters. The runnable reposts itself, so it keeps running
     * until startTest's onFinish removes it.
     */
    private Runnable timeRunnalbe = new Runnable() {
        @Override
        public void run() {
            stopTestCpuUsed();
            startTestCpuUsed();
            Log.d("CpuService", "timeRunnalbe");
            timehandler.postDelayed(this, 1000);//postDelayed

        }
    };

    /**
     * Passes text to the LCD item's listener on this handler's thread; a message with no obj, or
     * one that arrives while the listener is null, is dropped.
     */
    private Handler handler_text = new Handler() {

        @Override
        public void handleMessage(Message myMessage) {
            super.handleMessage(myMessage);
            String data = null;

            if (null != myMessage.obj) {
                if (LcdTestActivity.messageListener_text == null) {
                    Log.d("CpuService", "handleMessage: LcdTestActivity.messageListener_text == null ");
                    return;
                }
                data = (String) myMessage.obj;

                LcdTestActivity.messageListener_text.setUiUpdataStatus(data);
            }
        }
    };


    /**
     * Refuses while any snapshot is still zero or when no ticks have passed, which also keeps the
     * division from being by zero. Busy time is total minus idle: start 1000/800 and stop 1200/900
     * give (300 − 200) × 100 / 200 = 50.
     */
    private boolean calcCpuUsedPercent() {
        if (startTotal == 0 || startIdle == 0 || stopTotal == 0 || stopIdle == 0 || (stopTotal == startTotal)) {
            return false;
        }

        cpuUsedPercent = (int) (((stopTotal - stopIdle) - (startTotal - startIdle)) * 100 / (stopTotal - startTotal));
        Log.d("CpuService", "calcCpuUsedPercent :" + cpuUsedPercent);

        return true;
    }



    /**
     * Reads the thermal zone file, divides by 1000 and formats to one decimal, so a reading of
     * 45300 yields "45.3"; any error yields "".
     */
    public static String getCpuTemp() {
        String cpuTemp = "";
        try {
            char[] buf = new char[1024];
            // cpu temperature
            FileReader fr = new FileReader("/sys/devices/virtual/thermal/thermal_zone1/temp");
            int len = fr.read(buf, 0, 1024);
            DecimalFormat df = new DecimalFormat("##0.0");
            float a = Float.valueOf(new String(buf, 0, len).trim());
            Log.d("CpuService", "getCpuTemp: temp = " + a);
            cpuTemp = df.format(a / 1000);
            fr.close();
        } catch (Exception ex) {
            android.util.Log.e("CpuService", "getCpuTemp ERROR: " + ex);
        }
        return cpuTemp;
    }


    /**
     * Adds to the start or stop sums rather than replacing them, so callers clear the matching
     * pair first. A read or parse error returns false, possibly after some terms were already
     * added.
     */
    private boolean getStatData(boolean Start) {
        try {
            RandomAccessFile cpuReader = new RandomAccessFile("/proc/stat", "r");
            String load = cpuReader.readLine();
            cpuReader.close();
            Log.d("CpuService", "getStatData() load:" + load);

            String[] strArray = load.split(" ");
            // 首行 "cpu  ..." 以双空格分隔，数值从下标 2 开始，累加前 8 项，下标 5 为 idle
            for (int j = 2; j < 10; j++) {
                if (Start) {
                    startTotal += Long.parseLong(strArray[j]);
                    if (j == 5) {
                        startIdle += Long.parseLong(strArray[j]);
                    }
                } else {
                    stopTotal += Long.parseLong(strArray[j]);
                    if (j == 5) {
                        stopIdle += Long.parseLong(strArray[j]);
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void initCpuUsedParam() {
        startTotal = 0;
        startIdle = 0;
        stopTotal = 0;
        stopIdle = 0;
    }

    private void setCpuValueText() {

        // Every second, unless SystemSleepService.isSleep is set, pushes the same text both to the
        // LCD listener and through setUiUpdata.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isShow_Text) {
                    if (!SystemSleepService.isSleep) {
                        setUiUpdata_text(getString(R.string.cpu_info) + cpuUsedPercent + "% ");
                        setUiUpdata(getString(R.string.cpu_info) + cpuUsedPercent + "% ");
                    }
                    RunInHelper.ThreadSleep(1000);
                }

            }
        }).start();
    }

    /**
     * Goes through handler_text so the listener runs on that handler's thread, not on the display
     * thread.
     */
    private void setUiUpdata_text(String data) {
        Message myMessage = handler_text.obtainMessage();
        myMessage.obj = data;
        handler_text.sendMessage(myMessage);
    }

    private void startCpuTest() {
        Log.d("CpuService", "startCpuTest: CPU Start");
        setUiUpdata("CPU Start");
        // Takes the first snapshot before the load starts, so the first window has a start point.
        startTestCpuUsed();
        // Each thread blocks in do_exec while its load process runs, giving one thread per
        // process; cpuThread keeps only the last one.
        for (int i = 0; i < cpu_thread_num; i++) {
            cpuThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    do_exec(cpuFile);
                }
            });
            cpuThread.start();
        }

        timehandler = new Handler();
        // Removing any pending run first stops a second sampler chain from starting if this method
        // is called again.
        timehandler.removeCallbacks(timeRunnalbe);
        timehandler.postDelayed(timeRunnalbe, 1000);
    }

    private void startTest() {
        // Ticks do nothing. On finish the load is killed and sampling stops before the pass is
        // recorded, and isFinish then releases HandleItemTest.
        cTimer = new CountDownTimer(cycOneTime, interval) {
            @Override
            public void onTick(long l) {
            }

            public void onFinish() {
                Log.d("CpuService", "onFinish: do_exec(killall vendor/bin/cpu_high_load)");
                do_exec(killCpuFile);
                timehandler.removeCallbacks(timeRunnalbe);

                resultMap.put(0, ITEM_RESULT_PASS);
                isFinish = true;
            }
        }.start();
    }

    /**
     * 自测试 启动入口
     */
    @Override
    protected void HandleItemTest() {
        isFinish = false;
        // Both parameters default to 1: a tick interval of 1 and a single load process.
        interval = paramterJson.optInt("interval", 1);
        cpu_thread_num = paramterJson.optInt("cpu_thread_num", 1);

        // Start-up runs on handler while this method stays in the polling loop below.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startCpuTest();
                startTest();
                setCpuValueText();
            }
        });
        //loop for report result
        while (!isFinish) {
            RunInHelper.ThreadSleep(500);
            if (isDestroy) {
                break;

            }
        }
        // If the loop ended through isDestroy, no pass is stored under key 0, but the finish entry
        // under key 1 is still reported.
        isShow_Text = false;
        Log.d("CpuService", "test finish");
        resultMap.put(1, ITEM_RESULT_FINISH);
        //UI task
        setUiUpdata("CPU Finish");
        setItemResult(resultMap);
        // Kills the load again in case the loop ended through isDestroy before the timer fired.
        do_exec(killCpuFile);

    }

    /**
     * Runtime.exec(String) splits the command on whitespace and runs it without a shell. The loop
     * reads standard output to its end, so the call waits until the process closes it. The command
     * string is returned, and an IOException is only printed.
     */
    String do_exec(String cmd) {
        String s = "/n";
        String cmds = cmd;
        Log.d("CpuService", "do_exec" + cmds);
        try {
            Process p = Runtime.getRuntime().exec(cmds);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                s += line + "/n";

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cmds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timehandler = new Handler();
        Log.d("CpuService", "onCreate");
        isShow_Text = true;
        cpuFile = Constants.RUNIN_CPUFILE_PATH + "/" + "cpu_high_load";
        // killall with the full load path targets every process started from cpuFile.
        killCpuFile = "killall " + Constants.RUNIN_CPUFILE_PATH + "/" + "cpu_high_load";
    }

    @Override
    public void onDestroy() {
        Log.d("CpuService", "onDestroy()");
        do_exec(killCpuFile);
        isShow_Text = false;

        Log.d("CpuService", "onDestroy()1");
        super.onDestroy();
    }


    /*0~100% */
    public void startTestCpuUsed() {
        Log.d("CpuService", "startTestCpuUsed");
        // Clears both snapshots before taking the new start one.
        initCpuUsedParam();
        getStatData(true);
    }

    public boolean stopTestCpuUsed() {
        // Clears only the stop pair, so the window's start snapshot stays. Returns false if
        // /proc/stat could not be read or the percentage could not be computed.
        stopTotal = 0;
        stopIdle = 0;
        boolean ret = getStatData(false);
        if (ret) {
            ret = calcCpuUsedPercent();
        }

        return ret;
    }


}
