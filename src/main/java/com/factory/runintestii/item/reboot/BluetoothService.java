/*
 * Cycles the Bluetooth adapter off and on. HandleItemTest reads interval and wait_times, then runs
 * startBluetoothTest once per cycle up to cycNum, storing pass or fail under each cycle index and
 * a finish entry after the last one. The receiver registered in onCreate shares state with the
 * test: it sets bluetoothStatus and ORs bits into flag and isDevices, and the test thread polls
 * those fields. A cycle passes only when both the on and the off broadcasts were seen during it.
 * The receiver is unregistered in onDestroy.
 */
package com.factory.runintestii.item.reboot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/**
 * BlueTooth开关测试
 */
public class BluetoothService extends ItemBackgroundService {
    private BluetoothAdapter adapter = null;
    /**
     * Written by the receiver and by startBluetoothTest, and read by the polling loop in
     * bluetoothController.
     */
    private volatile String bluetoothStatus = "STATE_ON";

    private int wait_times;
    /**
     * Bit field set by the receiver: 1 on STATE_ON and 2 on STATE_OFF, so 3 means both transitions
     * were observed.
     */
    private int flag = 0;
    private int interval;

    /**
     * Bit field set by the receiver: 1 when a device is found and 2 when discovery finishes; any
     * non-zero value ends the wait after enabling.
     */
    private int isDevices = 0;
    private int num = 0;

    /**
     * Runs the whole cycle synchronously and sets isFinish itself at the end, so the caller's wait
     * loop normally exits at once.
     */
    private void startBluetoothTest(final int num) {
        isFinish = false;
        setUiUpdata("bluetooth Start");
        Log.d("BluetoothService","startBluetoothTest: bluetooth Start");

        if(adapter == null){
            adapter = BluetoothAdapter.getDefaultAdapter();

        }
        // If the adapter is already on, it is turned off first with a fixed 5-second pause, so
        // that the cycle starts from off and the on transition can be observed.
        if (adapter.isEnabled()) {
            //蓝牙已经打开，先关闭再重新测试
            Log.d("BluetoothService", "bluetooth is enable");
            bluetoothStatus = "STATE_ON";
            if (!bluetoothController(false)) {
                Log.e("BluetoothService", "bluetoothController return false, BT status : " + bluetoothStatus);
            }
            RunInHelper.ThreadSleep(5000);
        }else {
            //蓝牙关闭状态
            bluetoothStatus = "STATE_OFF";
        }
        Log.d("BluetoothService", "bluetooth enable");
        // Both bit fields are cleared after the pre-close, so a STATE_OFF broadcast from that
        // close cannot count toward this cycle.
        flag = 0;
        isDevices = 0;
        // open
        if (bluetoothController(true)) {
            int i = 0;
            // Waits up to wait_times one-second sleeps for discovery to find a device or finish.
            // For example, the default of 10 gives at most about 10 seconds. The verdict does not
            // depend on isDevices.
            while (i < wait_times && isDevices == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
            Log.d("BluetoothService", "bluetooth enable" + " time:" + i + "isDevices = " + isDevices);

            RunInHelper.ThreadSleep(interval);
            // close
            Log.d("BluetoothService", "bluetooth disable");
            if (bluetoothController(false)) {
                Log.d("BluetoothService", "baal,Runnable bluetooth end");
                i = 0;
                // Polls every 1.5 seconds, up to wait_times times, for flag to reach 3, i.e. for
                // STATE_OFF after the earlier STATE_ON. The default of 10 gives at most 15
                // seconds.
                while (i < wait_times && flag != 3) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i++;
                }
                Log.d("BluetoothService", "bluetooth disable" + " time:" + i + "isDevices = " + isDevices);
                Log.d("BluetoothService", "flag = " + flag);
            }
        }

        // If either controller call returned false, the waits are skipped and the cycle fails
        // unless both broadcasts still arrived.
        if (flag == 3) {
            resultMap.put(num, ITEM_RESULT_PASS);
            setUiUpdata("bluetooth Success");
            Log.d("BluetoothService","startBluetoothTest: bluetooth Success");

        } else {
            resultMap.put(num, ITEM_RESULT_FAIL);
            setUiUpdata("bluetooth Fail");
            Log.d("BluetoothService","startBluetoothTest: bluetooth Fail");

        }
        isFinish = true;

    }

    // 打开或关闭系统蓝牙
    private boolean bluetoothController(boolean opt) {
        // Polls every 100 ms while the adapter is in a turning state. After more than 30 polls it
        // gives up and returns false without toggling. A true result means only that enable or
        // disable was requested, not that the change completed.
        int count = 0;
        while (!bluetoothStatus.equals("STATE_ON") && !bluetoothStatus.equals("STATE_OFF")) {
            //sleep_time
            Log.d("BluetoothService", "wait , bluetoothStatus is "+bluetoothStatus);
            RunInHelper.ThreadSleep(100);
            if (++count > 30) {
                return false;
            }
        }
        if (opt) {
            adapter.enable(); // true  打开蓝牙
        } else {
            adapter.disable();// false 关闭蓝牙
        }
        return true;
    }

    private void registerBluetoothReceiver() {
        Log.d("BluetoothService", "register bluetooth Receiver");
        IntentFilter bluetooth_filter = new IntentFilter();
        bluetooth_filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙状态发生改变
        bluetooth_filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);// 开始搜索
        bluetooth_filter.addAction(BluetoothDevice.ACTION_FOUND);// 找到设备
        bluetooth_filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);// 搜素结束
        registerReceiver(mBluetoothReceiver, bluetooth_filter);
    }

    private void unregisterBluetoothReceiver () {
        Log.d("BluetoothService", "unregisterChargeReceiver  mReceiver");
        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || RunInHelper.isEmpty(intent.getAction())) {
                return;
            }
            // EXTRA_STATE is read for every action. For actions other than a state change it falls
            // back to ERROR and goes unused.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                Log.d("BluetoothService", "bluetooth state: " + blueState);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("BluetoothService", "Bluetooth status: " + "STATE_TURNING_ON");
                        bluetoothStatus = "STATE_TURNING_ON";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("BluetoothService", "Bluetooth status: " + "STATE_TURNING_OFF");
                        bluetoothStatus = "STATE_TURNING_OFF";
                        break;
                    case BluetoothAdapter.STATE_OFF:  // 蓝牙关闭
                        Log.d("BluetoothService", "Bluetooth status: " + "STATE_OFF");
                        bluetoothStatus = "STATE_OFF";
                        flag = flag | 2;
                        break;
                    case BluetoothAdapter.STATE_ON:   // 蓝牙打开
                        Log.d("BluetoothService", "Bluetooth status: " + "STATE_ON");
                        bluetoothStatus = "STATE_ON";
                        flag = flag | 1;
                        // On STATE_ON the receiver also starts discovery, whose FOUND or FINISHED
                        // broadcasts end the wait that follows enabling.
                        if (adapter.isEnabled()) {
                            //获取当前蓝牙的信息
                            String btName = adapter.getName();
                            String macAddress = adapter.getAddress();
                            Log.d("BluetoothService", "btName = " + btName
                                    + "macAddress = " + macAddress);
                        }

                        //开始搜索
                        if (!adapter.isDiscovering()) {
                            adapter.startDiscovery();

                        }
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                // 开始搜索
                Log.d("BluetoothService", "onReceive DISCOVERY_START");
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                //发现设备
                Log.d("BluetoothService", "onReceive FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = device.getName();
                Log.d("BluetoothService", "deviceName:" + address);
                isDevices = isDevices | 1;
                // Discovery is cancelled after the first device, so a single found device is
                // enough.
                adapter.cancelDiscovery();// 停止搜索

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                //搜索结束
                Log.d("BluetoothService", "DISCOVERY_FINISHED");
                isDevices = isDevices | 2;
            }

        }
    };


    public BluetoothService() {

    }

    @Override
    protected void HandleItemTest() {
        // Falls back to 1 and 10 when the parameters are absent.
        interval = paramterJson.optInt("interval", 1);
        wait_times = paramterJson.optInt("wait_times", 10);

        try {

            // The isDestroy checks stop both the wait and the cycle loop, after which the finish
            // entry is still written.
            while (num < cycNum) {
                Log.d("BluetoothService", "HandleItemTest: num = " + num + "  cycNum = " + cycNum);

                startBluetoothTest(num);
                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                    if(isDestroy) break;
                }
                if(isDestroy) break;
                num++;
            }

            setUiUpdata("bluetooth Finish");
            Log.d("BluetoothService", "HandleItemTest: end , bluetooth Finish , num = " + num + "  cycNum = " + cycNum);
            // Finish goes under key cycNum, one past the last cycle index: with cycNum 3, keys 0
            // to 2 hold pass or fail and key 3 holds finish. The field is then incremented.
            resultMap.put(cycNum++, ITEM_RESULT_FINISH);
            setItemResult(resultMap);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BluetoothService", e);
            // The cycle that threw is marked fail, and finish is placed directly after it.
            resultMap.put( num, ITEM_RESULT_FAIL);
            Log.d("BluetoothService", "HandleItemTest: Exception : num = " + num + "  cycNum = " + cycNum);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);
            setItemResult(resultMap);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BluetoothService", "onCreate: ");
        // Registered before any test runs, so the state broadcasts from the first cycle are
        // caught.
        registerBluetoothReceiver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BluetoothService", "onDestroy: ");
        unregisterBluetoothReceiver();
    }
}
