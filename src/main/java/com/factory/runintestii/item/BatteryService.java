/*
 * Monitors battery broadcasts during the run-in test, checks the readings against fixed ranges and
 * switches charging on and off through the hardware interface manager. onCreate sets the ranges
 * and the rejected battery IDs, gets ifManager and registers mBatReceiver. Each
 * ACTION_BATTERY_CHANGED broadcast copies its extras into mStatus, runs getBatteryInfo to validate
 * them and format status text, and then applies the charge-control rules. onStartCommand starts a
 * thread that formats the status every second and posts it through two handlers to whichever
 * listener screens exist. onDestroy re-enables charging, unregisters the receiver and ends that
 * thread's loop.
 */
package com.factory.runintestii.item;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.factory.hardwareInterface.BatteryInfo;
import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.Constants;
import com.factory.runintestii.R;
import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.RunInTestIIApplication;
import com.factory.runintestii.base.BaseService;
import com.factory.runintestii.base.DefaultItemActivity;
import com.factory.runintestii.item.software.LcdTestActivity;
import com.factory.runintestii.item.software.SystemSleepService;
import com.factory.runintestii.utils.Log;
import com.factory.runintestii.utils.ProcessData;
import com.factory.runintestii.utils.RunInRange;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatteryService extends BaseService {
    private final String TAG = "BatteryService";
    private final int DEFAULT_VALUNE = 0;
    private RunInRange<Integer> voltageRange;
    private RunInRange<Integer> tempRange;
    private RunInRange<Integer> chargerVoltageRange;
    private RunInRange<Integer> chargerCurrentRange;
    private BatteryStatus mStatus = new BatteryStatus();
    private List<String> errorBatteryId = new ArrayList<>();
    /**
     * Reset to true at the start of each battery broadcast and cleared by any failed check in
     * getBatteryInfo; error_times, starting at 1, grows by one for each broadcast that ends with
     * it false.
     */
    private boolean batteryIsOk = true;
    private int error_times = 1;
    private String mStatusStr = "battery using";
    private boolean isShow_Text = true;

    private Handler handler_text;

    protected Handler handler;

    private interfaceManager ifManager;

    private void checkBatteryResult() {
        if (!batteryIsOk)
            error_times++;
    }

    public class BatteryStatus {
        /**
         * Every field starts at -1, meaning not yet read; getBatteryInfo also stores -1 for a
         * reading whose range check is switched off.
         */
        int pStatus = DEFAULT_VALUNE - 1;
        int pPluged = DEFAULT_VALUNE - 1;
        int pLevel = DEFAULT_VALUNE - 1;
        int pScale = DEFAULT_VALUNE - 1;
        int pHealth = DEFAULT_VALUNE - 1;
        int pBatVoltage = DEFAULT_VALUNE - 1;
        int pTemperature = DEFAULT_VALUNE - 1;
        int ChargerVoltage = DEFAULT_VALUNE - 1;
        int ChargerCurrent = DEFAULT_VALUNE - 1;
        String batteryId = null;
    }

    /**
     * Counts as full at 75% or more when the temperature is 43 degrees or higher, otherwise only
     * at exactly 100%. The temperature extra is in tenths of a degree, so it is divided by 10.
     */
    private boolean fullCharge() {
        if (mStatus.pTemperature / 10 >= 43) {
            if (mStatus.pLevel >= 75)
                return true;
        } else {
            if (mStatus.pLevel == 100)
                return true;
        }
        return false;
    }

    private BroadcastReceiver mBatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryIsOk = true;
                // A missing extra reads as 0, so a broadcast without a voltage gives 0 and fails
                // the voltage range.
                mStatus.pPluged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                mStatus.pStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                mStatus.pLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                mStatus.pScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                mStatus.pHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                mStatus.pBatVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                mStatus.pTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                getBatteryInfo();
                // Must run after getBatteryInfo, which decides batteryIsOk for this broadcast.
                checkBatteryResult();
                Log.d(TAG, "mStatus.pLevel: " + mStatus.pLevel + "mStatus.pStatus" + mStatus.pStatus);
                RunInHelper.setAppContext(context.getApplicationContext());

                if (fullCharge()) {
                    // stop charging only the first time the battery counts as full
                    if (ProcessData.getChargeFullTimes() == 0) {
                        // The counter is raised before stop_charge, so a failed call is not
                        // retried here. Later broadcasts still stop charging through the branch
                        // below once the level exceeds HIGH_BATT_LEVEL while charging.
                        ProcessData.setChargeFullTimes();
                        try {
                            Log.d(TAG, "stop charger start");
                            ifManager.stop_charge();
                            Log.d(TAG, "Stop charge success");
                        } catch (RemoteException e) {
                            Log.d(TAG, "stop_charge exception");
                            e.printStackTrace();
                        }

                    }
                }
                int mBatFullTimes = ProcessData.getChargeFullTimes();
                Log.d(TAG, "onReceive: chargeFullTimes = " + mBatFullTimes);

                // Defaults to "0", so an IOException counts as USB absent; readLine returns null
                // on an empty file, which also fails the "1" test.
                String line = "0";
                try (BufferedReader usbinfo = new BufferedReader(new FileReader("/sys/class/power_supply/usb/present"))) {
                    line = usbinfo.readLine();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "battery status: " + line + " result:" + "1".equals(line));
                // Charging control starts only after the first full charge. Above HIGH_BATT_LEVEL,
                // charging is stopped while the status is charging. Below LOW_BATT_LEVEL, it is
                // restarted only when USB is present. Between the two levels nothing is changed.
                if (mBatFullTimes != 0) {
                    if ((mStatus.pLevel > Constants.HIGH_BATT_LEVEL) && (mStatus.pStatus == BatteryManager.BATTERY_STATUS_CHARGING)) {
                        try {
                            Log.d(TAG, "run stop charger");
                            ifManager.stop_charge();
                        } catch (RemoteException e) {
                            Log.d(TAG, "stop_charge exception");
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Stop charge end");
                    }
                    Log.d(TAG, "mStatus.pLevel: " + mStatus.pLevel + "mStatus.pStatus" + mStatus.pStatus);
                    if (mStatus.pLevel < Constants.LOW_BATT_LEVEL && "1".equals(line)) {
                        try {
                            Log.d(TAG, "run start charger");
                            ifManager.start_charge();
                        } catch (RemoteException e) {
                            Log.d(TAG, "start_charge exception");
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Start charge end");
                    }
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.d(TAG, "error,Intent.ACTION_POWER_DISCONNECTED");
            }
        }
    };


    public BatteryService() {
        // Delivers status text to DefaultItemActivity's listener; if that listener is null when a
        // message arrives, the service stops itself.
        handler = new Handler() {//Handler机制
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    if (DefaultItemActivity.messageListener == null)
                        stopSelf();
                    else
                        DefaultItemActivity.messageListener.setUiUpdataStatus((String) msg.obj);
                }
            }
        };
        // Delivers the same text to LcdTestActivity's listener and drops the message when no
        // listener is set.
        handler_text = new Handler() {//Handler机制
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null)
                    if (LcdTestActivity.messageListener_text != null)
                        LcdTestActivity.messageListener_text.setUiUpdataStatus((String) msg.obj);
            }
        };
    }

    private void getBatteryInfo() {
        String usb, health;

        // Any status other than charging or full, including the 0 default, is reported as "battery
        // using".
        switch (mStatus.pStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                mStatusStr = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                mStatusStr = "charging full";
                break;
            default:
                mStatusStr = "battery using";
                break;
        }
        if (mStatus.pPluged == BatteryManager.BATTERY_PLUGGED_USB) {
            usb = "USB connectting";
        } else if (mStatus.pPluged == BatteryManager.BATTERY_PLUGGED_AC) {
            usb = "charger connectting";
        } else {
            usb = "No USB connectting , No charger connectting";
        }
        switch (mStatus.pHealth) {
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                health = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                health = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                health = "over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                health = "failure";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                health = "good";
                break;
            default:
                health = "unknown";
                break;
        }

        // Equal lower and upper bounds switch a check off and record -1. With voltageRange set to
        // 2500–4000, a reading of 3800 passes and 4500 clears batteryIsOk.
        if (!voltageRange.getLower().equals(voltageRange.getUpper()))
            setBatteryTestResult(voltageRange, mStatus.pBatVoltage, "voltageRange");
        else
            mStatus.pBatVoltage = -1;

        // The extra is in tenths of a degree and is checked in whole degrees: 352 becomes 35.
        if (!tempRange.getLower().equals(tempRange.getUpper()))
            setBatteryTestResult(tempRange, mStatus.pTemperature / 10, "tempRange");
        else
            mStatus.pTemperature = -1;
        // Charger voltage and current come from this object, not from the broadcast; each is read
        // only when its range check is active.
        BatteryInfo batteryInfo = new BatteryInfo();
        if (!chargerVoltageRange.getLower().equals(chargerVoltageRange.getUpper())) {
            mStatus.ChargerVoltage = batteryInfo.chargerVoltage;
            setBatteryTestResult(chargerVoltageRange, mStatus.ChargerVoltage, "chargerVoltageRange");
        } else
            mStatus.ChargerVoltage = -1;
        if (!chargerCurrentRange.getLower().equals(chargerCurrentRange.getUpper())) {
            mStatus.ChargerCurrent = batteryInfo.chargerCurrent;
            setBatteryTestResult(chargerCurrentRange, mStatus.ChargerCurrent, "chargerCurrentRange");
        } else
            mStatus.ChargerCurrent = -1;
        String batteryId = batteryInfo.batteryId;
        // The list gets three entries in onCreate before the receiver is registered. An ID equal
        // to any of them fails the battery; a matching ID is also kept in mStatus for the log.
        if (errorBatteryId != null && !errorBatteryId.isEmpty()) {
            mStatus.batteryId = batteryId;
            errorBatteryId.forEach(errorId -> {
                if (errorId.equals(batteryId))
                    setBatteryTestResult(false, "mStatus.batteryId:" + mStatus.batteryId);
            });
        } else mStatus.batteryId = null;

        Log.d(TAG,
                "getBatteryInfo:\n" +
                        "***mStatus.pStatus: " + mStatusStr + '\n' +
                        "***mStatus.pPluged: " + usb + '\n' +
                        "***mStatus.pLevel: " + mStatus.pLevel + "%" + '\n' +
                        "***mStatus.pScale: " + mStatus.pScale + "%" + '\n' +
                        "***mStatus.pHealth: " + health + '\n' +
                        "***mStatus.pBatVoltage: " + mStatus.pBatVoltage + '\n' +
                        "***mStatus.pTemperature: " + (mStatus.pTemperature / 10) + '\n' +
                        "***mStatus.ChargerVoltage: " + mStatus.ChargerVoltage + '\n' +
                        "***mStatus.ChargerCurrent: " + mStatus.ChargerCurrent + '\n' +
                        "***mStatus.batteryId: " + mStatus.batteryId);
    }

    private void registerBatReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            android.util.Log.e(TAG, "receiver = null");
            return;
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(receiver, iFilter);
    }

    private void setBatteryTestResult(RunInRange<Integer> range, int result, String rangeName) {
        if (!range.contains(result)) {
            batteryIsOk = false;
        }
    }

    /**
     * A true isSuc never restores a failure already recorded for this broadcast, so it can only
     * keep or clear batteryIsOk.
     */
    private void setBatteryTestResult(boolean isSuc, String msg) {
        if (!batteryIsOk)
            isSuc = false;//once false, result false
        batteryIsOk = isSuc;
    }

    /**
     * Each onStartCommand call starts one such thread, and every one of them exits when onDestroy
     * clears isShow_Text. While SystemSleepService.isSleep is set, no text is sent, but the loop
     * keeps sleeping one second per pass.
     */
    private void setCpuValueText() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isShow_Text) {
                    if (!SystemSleepService.isSleep) {
                        String cpuInfoTemp = BatteryService.this.getString(R.string.battery_info) + mStatusStr + ";"
                                + '\n' + BatteryService.this.getString(R.string.temp_info) + mStatus.pTemperature / 10 + "\u2103;"
                                + '\n' + BatteryService.this.getString(R.string.level_info) + mStatus.pLevel + "%;"
                                + '\n' + BatteryService.this.getString(R.string.vol_info) + mStatus.pBatVoltage + ";";
                        // The handlers check their listeners again, since a listener can become
                        // null between posting and delivery.
                        if (DefaultItemActivity.messageListener != null)
                            setUiUpdata(cpuInfoTemp);
                        if (LcdTestActivity.messageListener_text != null)
                            setUiUpdata_text(cpuInfoTemp);

                    }
                    RunInHelper.ThreadSleep(1000L);
                }
            }
        }).start();
    }

    private void setUiUpdata_text(String info) {
        Message msg = handler_text.obtainMessage();
        msg.obj = info;
        handler_text.sendMessage(msg);
    }

    private void unRegisterBatReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BatteryService onCreate");
        // Voltage is in millivolts as reported by BatteryManager, and temperature in whole degrees
        // after the division by 10.
        voltageRange = new RunInRange<>(2500, 4000);
        tempRange = new RunInRange<>(-20, 800);
        chargerCurrentRange = new RunInRange<>(-3000, 1500);
        chargerVoltageRange = new RunInRange<>(0, 4500);
        errorBatteryId.add("NULL");
        errorBatteryId.add("Not found");
        errorBatteryId.add("Generic_Battery");
        // ifManager must be set before registration, because the receiver calls stop_charge and
        // start_charge on it.
        ifManager = ((RunInTestIIApplication) this.getApplication()).getInterfaceManager();
        registerBatReceiver(mBatReceiver);
    }

    @Override
    public void onDestroy() {
        try
        {
            Log.d(TAG, "RunInTest onDestroy,stop battery manager");
            Log.d(TAG, "run start charger");
            // Charging is re-enabled on shutdown, so stopping the service does not leave charging
            // switched off by the control rules.
            ifManager.start_charge();
        }
        catch (RemoteException e)
        {
            Log.d(TAG, "start_charge exception");
            e.printStackTrace();
        }
        super.onDestroy();
        Log.d(TAG, "BatteryService onDestroy");
        unRegisterBatReceiver(mBatReceiver);
        // Ends the text-refresh threads.
        isShow_Text = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setCpuValueText();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the text thread; the handler carries the text to the looper it was created on before
     * it reaches the listener.
     */
    protected void setUiUpdata(String info) {//Handler机制
        Message msg = handler.obtainMessage();
        msg.obj = info;
        handler.sendMessage(msg);
    }
}
