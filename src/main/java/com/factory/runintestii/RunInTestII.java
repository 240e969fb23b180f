/*
 * Main run-in screen, which starts, resumes and exits the cycle test. onCreate first classifies
 * the launch: a normal open, a reopen while a test runs (which finishes at once), or a start by
 * reboot. A reboot launch either resumes the stored configuration or, if more reboots completed
 * than were started, stops the test and shows the report. A duration button or a boot start type
 * clears old reports and logs, loads the item configuration and starts CycleControlService and the
 * battery service. It also saves the configuration path, rate and start time, which a later reboot
 * resumes from. A battery receiver warns when unplugged and holds a boot start until the level is
 * high enough.
 */
package com.factory.runintestii;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.factory.runintestii.base.BaseActivity;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.ItemDataMap;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;
import com.factory.runintestii.view.ItemConfig_test;

import java.io.File;

public class RunInTestII extends BaseActivity {
    /**
     * Holds the most recent instance for other classes; each onCreate overwrites it.
     */
    public static Activity RunInTestIIActiviy;
    public static String path;
    /**
     * Static, so the launch kind (0 normal, 1 reopened while testing, 2 started by reboot)
     * outlives a single instance.
     */
    private static int mEnterType = 0;
    private int mRun_Rate = 1;
    /**
     * Position in the exit key sequence, from 0 to 6; see onKeyDown.
     */
    private int exitkey = 0;
    private int defiend_key = 0;
    private int current_level = 0;
    private int battery_plugged = 0;
    private boolean is_plugged = false;
    private boolean first = true;
    /**
     * Boot start type from the receiver, from 0 to 6, or -1 when none is pending. It is reset to
     * -1 once a run starts.
     */
    private int type = -1;
    private LinearLayout ll_defiend;
    private TextView notify_textView = null;
    private TextView notify_textView_setting = null;
    private LinearLayout button_layout = null;
    private LinearLayout setting_layout = null;
    private RelativeLayout mainview_layout = null;
    /**
     * The battery-changed broadcast is sticky, so it arrives at registration and gives a first
     * reading straight away.
     */
    private BroadcastReceiver mBatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                is_plugged = false;
                current_level = intent.getIntExtra("level", 0);
                battery_plugged = intent.getIntExtra("plugged", 0);
                // Only USB and AC count as plugged; any other plug value, including 0 for battery
                // power, shows the warning while no test runs.
                if (battery_plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || battery_plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    is_plugged = true;
                }

                Log.d("RunInTestII_activity", "onReceive: current_level = " + current_level + "   is_plugged = " + is_plugged);
                // The red warning appears only before a test. Once ProcessData reports a run in
                // progress, unplugging clears the warning instead.
                if (!is_plugged && !ProcessData.getIsRunInTesting()) {
                    String button_text = getResources().getString(R.string.insufficient_battery_level);
                    if (notify_textView != null) {
                        notify_textView.setText(button_text);
                        mainview_layout.setBackgroundColor(Color.RED);
                    }
                    // The setting layout's views exist only in the layout that was inflated, so
                    // the null checks pick whichever screen is showing.
                    if (notify_textView_setting != null && button_layout != null) {
                        notify_textView_setting.setText(button_text);
                        button_layout.setVisibility(View.GONE);
                        setting_layout.setBackgroundColor(Color.RED);
                    }
                } else {
                    if (notify_textView != null) {
                        notify_textView.setText("");
                        mainview_layout.setBackgroundColor(Color.WHITE);
                    }
                    if (notify_textView_setting != null && button_layout != null) {
                        notify_textView_setting.setText("");
                        button_layout.setVisibility(View.VISIBLE);
                        setting_layout.setBackgroundColor(Color.WHITE);
                    }
                    // A pending boot start waits here until charge reaches the start level.
                    // Resetting type makes sure later broadcasts do not start a second run.
                    if (current_level >= Constants.RUNIN_START_BATT_LEVEL && type != -1) {
                        startRunInFromNv(type);
                        type = -1;
                    }
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.d("RunInTestII_activity", "error,Intent.ACTION_POWER_DISCONNECTED");
            }
        }
    };

    /**
     * Walks the tree recursively and deletes only files whose name contains "runin.log";
     * directories and other files stay. A plain file path is checked against the same name rule.
     */
    private void deleteDir(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String aChildren : children) {
                File fileChildren = new File(path + File.separator + aChildren);
                if (fileChildren.isDirectory()) {
                    deleteDir(path + File.separator + aChildren);
                } else {
                    if (fileChildren.getName().contains("runin.log")) {
                        fileChildren.delete();
                        Log.d("RunInTestII_activity", "deleteDir: " + fileChildren.getName());
                    }
                }
            }
        } else {
            if (file.getName().contains("runin.log")) {
                file.delete();
                Log.d("RunInTestII_activity", "deleteDir: " + file.getName());
            }
        }
    }

    /**
     * Clears results from a previous run before a new one starts. It deletes the report, the
     * process preferences file and the test-time file, and sends the logger a log size, a stop and
     * a start. Deletion of old logs and ANR files runs on two background threads, so it may still
     * be running when the cycle service starts.
     */
    private void deleteReportAndXML() {
        FileUtils.deleteFile(Constants.RUNIN_REPORT_PATH + "/" + "report.txt");
        FileUtils.deleteFile("/data/data/com.factory.runintestii/shared_prefs/runin_process.xml");
        FileUtils.deleteFile(Constants.RUNIN_REPORT_PATH + "/" + "test_time.txt");

        //close bsp log
        Intent intent_bsp = new Intent("com.mediatek.mtklogger.STOP_BSPLOG");
        intent_bsp.putExtra("BSPLOG", false);
        sendBroadcast(intent_bsp);

        Intent intent = new Intent("com.mediatek.mtklogger.ADB_CMD");
        intent.putExtra("cmd_target", 1);
        intent.putExtra("cmd_name", "set_log_size_2000");
        sendBroadcast(intent);
        // The same intent object is reused: each putExtra replaces cmd_name, and each send goes
        // out with the current values.
        intent.putExtra("cmd_name", "stop");
        intent.putExtra("cmd_target", 1);
        sendBroadcast(intent);
        intent.putExtra("cmd_name", "start");
        intent.putExtra("cmd_target", 1);
        sendBroadcast(intent);
        new Thread(() -> {
            deleteRuninLogs();
        }).start();

        new Thread(() -> {
            deleteAnrFiles();
        }).start();

        // Clears the in-memory report map that RunInTestIIApplication loaded from storage.
        ItemBaseActivity.runinReportMap.clear();
    }

    void deleteRuninLogs() {
        deleteDir(Constants.RUNIN_LOG_PATH);
    }

    void deleteAnrFiles() {
        deleteDir("/sdcard/anr");
    }

    private void initDisplayView() {
        // Type 0 shows the duration buttons. Types 1 and 2 both show the setting layout.
        Log.d("RunInTestII_activity", "initDisplayView mEnterType =" + mEnterType);
        if (mEnterType == 0) {
            setContentView(R.layout.activity_main);
        } else if (mEnterType == 1) {
            setContentView(R.layout.activity_main_setting);
        } else if (mEnterType == 2) {
            setContentView(R.layout.activity_main_setting);
        } else {
            Log.e("RunInTestII_activity", "error EnterType");
        }
    }

    private void initEnterType() {
        Intent intent = getIntent();
        // A reboot launch is always type 2. Otherwise a running test gives type 1 and the screen
        // finishes at once, and no running test gives type 0.
        boolean isReboot = intent.getBooleanExtra("is_start_by_reboot", false);
        if (!isReboot) {
            if (ProcessData.getIsRunInTesting()) {
                Toast.makeText(this, "test is running,please waitting", Toast.LENGTH_SHORT).show();
                mEnterType = 1;
                finish();
                return;
            }
            mEnterType = 0;
        } else {
            mEnterType = 2;
        }
    }

    private void initParamAndView() {
        // The enter type must be set before choosing the layout and before startTest, which acts
        // only on type 2.
        initEnterType();
        initDisplayView();
        if (ProcessData.getIsRunInTesting()) {
            startTest();
        }
    }

    private boolean isRebootExceptionHappened(Context ctx) {
        // Compares completed reboots with started reboots. For example, complete 5 and start 4
        // give 1, which records an exception reboot; 4 and 4 give 0, so the test can resume.
        int mRebootExceptionTimes = ProcessData.getCompleteRebootCount() - ProcessData.getStartRebootCount();//complete - start
        Log.d("RunInTestII_activity", "mRebootExceptionTimes = " + mRebootExceptionTimes
                + "   CompleteRebootCount() = " + ProcessData.getCompleteRebootCount()
                + "  StartRebootCount() = " + ProcessData.getStartRebootCount());

        if (mRebootExceptionTimes > 0) {
            FileUtils.reportSave("exception reboot times", false, ctx);
            return true;
        } else {
            Log.d("RunInTestII_activity", "noRebootExceptionTimes");
        }
        return false;
    }

    private void registerBatReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            android.util.Log.e("RunInTestII_activity", "receiver = null");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // No permission or handler is given, so the platform delivers on the main thread.
        registerReceiver(receiver, filter);
    }

    private void startCycleService(Context ctx, String private_config_path) {
        // The argument is appended to Constants.RUNIN_CONFIG_PATH, except the private
        // configuration's folder under /data, which ItemConfig_test writes and is used as it is.
        String configPath = private_config_path.startsWith("/data/") ? private_config_path : Constants.RUNIN_CONFIG_PATH + private_config_path;
        // Old reports are removed before the new configuration loads, so the new run's report
        // starts empty.
        deleteReportAndXML();
        // A started run ends any pending boot start, so a later battery broadcast starts no second
        // run.
        type = -1;
        ItemDataMap.initAllSectionFromXml(configPath);//init ItemDataMap
        Intent intent = new Intent(ctx, CycleControlService.class);
        intent.putExtra("run_rate", mRun_Rate);
        ctx.startService(intent);

        // The path, rate and start time are saved after the service start, and startTest reads the
        // path and rate back on a reboot launch.
        ProcessData.setIsRunInTestConfigPath(configPath);
        ProcessData.setCycleConfigRate(mRun_Rate);
        ProcessData.setRunInStartTime(getCurrentTime());

        startTestTimeStatistics(RunInHelper.getAppContext());
        RunInHelper.startBatteryService(this);
    }

    /**
     * Maps boot start types 0 to 6 onto rates 1, 2, 3, 4, 6, 12 and 0. Rate 0 matches the
     * unlimited button, and no boot type gives rate 8. Values outside 0 to 6 start nothing.
     */
    private void startRunInFromNv(int for_boot_type) {
        switch (for_boot_type) {
            case 0:
                mRun_Rate = 1;
                startCycleService(this, "/runintestii");
                break;
            case 1:
                mRun_Rate = 2;
                startCycleService(this, "/runintestii");
                break;
            case 2:
                mRun_Rate = 3;
                startCycleService(this, "/runintestii");
                break;
            case 3:
                mRun_Rate = 4;
                startCycleService(this, "/runintestii");
                break;
            case 4:
                mRun_Rate = 6;
                startCycleService(this, "/runintestii");
                break;
            case 5:
                mRun_Rate = 12;
                startCycleService(this, "/runintestii");
                break;
            case 6:
                mRun_Rate = 0;
                startCycleService(this, "/runintestii");
                break;
            default:
                break;
        }
    }

    private void startTest() {
        Log.d("RunInTestII_activity", "startTest mEnterType =" + mEnterType);
        // Types 0 and 1 do nothing here; only a reboot launch resumes or stops a run.
        if (mEnterType == 2) {//started by reboot
            if (isRebootExceptionHappened(this)) {
                // stop the run-in test and show the report
                ProcessData.setIsRunInTesting(false);
                Intent intent = new Intent();
                intent.setClass(RunInHelper.getAppContext(), TestReportActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                startTestTimeStatistics(this);
                String configPath = ProcessData.getIsRunInTestConfigPath();
                // Takes the rate saved when the run started into a local variable, leaving the
                // field unchanged.
                int mRun_Rate = ProcessData.getCycleConfigRate();
                // Reloads the configuration without deleting reports, so results from before the
                // reboot are kept.
                ItemDataMap.initAllSectionFromXml(configPath);
                Intent intent = new Intent(this, CycleControlService.class);
                intent.putExtra("run_rate", mRun_Rate);
                startService(intent);

                RunInHelper.startBatteryService(this);//continue test battery level
            }
        }
    }

    private void unRegisterBatReceiver(BroadcastReceiver receiver) {
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RunInHelper.setAppContext(this);

        RunInTestIIActiviy = RunInTestII.this;
        Log.d("RunInTestII_activity", "onCreate");

        initParamAndView();

        // Read after initParamAndView, which may already have started a resumed run.
        path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
        Intent intent = getIntent();
        // -1 unless RunInRebootReceiver passed a boot start type; the battery receiver uses this
        // value.
        type = intent.getIntExtra("runin_start_type", -1);
        Log.d("RunInTestII_activity", "onCreate: type = " + type);
        notify_textView = (TextView) findViewById(R.id.notify_textView);
        notify_textView_setting = (TextView) findViewById(R.id.notify_textView_setting);
        button_layout = (LinearLayout) findViewById(R.id.button_layout);
        setting_layout = (LinearLayout) findViewById(R.id.setting_layout);
        mainview_layout = (RelativeLayout) findViewById(R.id.mainview_layout);

        ItemDataMap.initCommentConstantJson();

        // Registered last, after the views are looked up, because the first sticky broadcast reads
        // them.
        registerBatReceiver(mBatReceiver);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so that the receiver stops touching views during
        // teardown.
        unRegisterBatReceiver(mBatReceiver);
        super.onDestroy();
        Log.d("RunInTestII_activity", "onDestroy: ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("RunInTestII_activity", "onKeyDown:" + keyCode);
        switch (keyCode) {
            // Consumed with no action, so Home does nothing here.
            case KeyEvent.KEYCODE_HOME:
                return true;
            // Every third Back press shows the hidden layout and resets the count. Break leads to
            // returning false, so the platform's normal Back handling still runs.
            case KeyEvent.KEYCODE_BACK:
                ++defiend_key;
                if (defiend_key == 3) {
                    ll_defiend = (LinearLayout) findViewById(R.id.ll_defiend);
                    ll_defiend.setVisibility(View.VISIBLE);
                    defiend_key = 0;
                }
                break;

            // The exit sequence is Up, Down, Up, Up, Down, Down, Up. Down advances only from
            // positions 1, 4 and 5; Up advances from 0, 2 and 3 and exits at 6. Any wrong key
            // resets to 0, so for example Up, Up returns to 0.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (exitkey == 1 || exitkey == 4 || exitkey == 5)
                    exitkey++;
                else
                    exitkey = 0;
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (exitkey == 0 || exitkey == 2 || exitkey == 3 || exitkey == 6) {
                    if (exitkey == 6) {
                        Log.d("test_finish", "exitkey finish");
                        // Stops the services and the battery service, then killMyPid ends the
                        // process after a one-second delay.
                        RunInHelper.StopCycleService(RunInHelper.getAppContext());
                        RunInHelper.stopBatteryService(RunInHelper.getAppContext());
                        RunInHelper.killMyPid();
                        finish();
                        return true;
                    }

                    exitkey++;
                } else
                    exitkey = 0;
                return true;
            default:

                break;
        }
        return false;
    }

    public void onRunClick(View view) {
        // Once a duration button starts a run, first is false and every later click here is
        // ignored, including edit and query.
        if (first) {
            switch (view.getId()) {
                case R.id.button_1h:
                    first = false;
                    mRun_Rate = 1;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_2h:
                    first = false;
                    mRun_Rate = 2;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_3h:
                    first = false;
                    mRun_Rate = 3;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_4h:
                    first = false;
                    mRun_Rate = 4;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_6h:
                    first = false;
                    mRun_Rate = 6;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_8h:
                    first = false;
                    mRun_Rate = 8;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_12h:
                    first = false;
                    mRun_Rate = 12;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.button_unlimited:
                    first = false;
                    mRun_Rate = 0;
                    startCycleService(this, "/runintestii");
                    break;
                case R.id.edit:
                    Intent item_config_intent = new Intent(this, ItemConfig_test.class);
                    startActivity(item_config_intent);
                    break;
                // Uses rate 1 with the private configuration path and leaves first set, so this
                // button can start again.
                case R.id.button_private_configuration:
                    mRun_Rate = 1;
                    startCycleService(this, "/data/data/com.factory.runintestii/runintestii_config");
                    break;
                case R.id.query:
                    Intent intent = new Intent();
                    intent.setClass(RunInHelper.getAppContext(), TestReportActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        }
    }
}
