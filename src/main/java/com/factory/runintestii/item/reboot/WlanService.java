/*
 * Switches Wi-Fi on and then off once per cycle, cycNum times, and records a pass or fail for each
 * cycle. The receiver registered in onCreate sets bits in the static flag as the enabled and
 * disabled states are seen. startWlanTest polls that flag, so a cycle passes only when both bits
 * are set. HandleItemTest calls startWlanTest synchronously and writes the finish entry at the
 * end.
 */
package com.factory.runintestii.item.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

import java.util.List;

public class WlanService extends ItemBackgroundService {
	private WifiManager mWifiManger;
	private int wait_times;
	private int interval;
	private List<ScanResult> listResult = null;
	// bit 0: enabled state seen, bit 1: disabled state seen
	private static int flag = 0;
	private int isDevices = 0;
	private int num = 0;

	private BroadcastReceiver mWlanStatusReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, Intent intent) {
			// A null intent or an empty action marks the current cycle, num, as failed.
			if (intent == null
					|| RunInHelper.isEmpty(intent.getAction())) {
				setUiUpdata("Wlan Fail");
				resultMap.put(num, ITEM_RESULT_FAIL);
				return;
			}
			// The state comes from WifiManager at handling time, not from the intent extras.
			int state = mWifiManger.getWifiState();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				switch (state) {
				case WifiManager.WIFI_STATE_ENABLED:
					Log.d("WlanService", "WIFI_STATE_ENABLED");
					flag = flag | 1;
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					Log.d("WlanService", "WIFI_STATE_DISABLING");
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Log.d("WlanService", "WIFI_STATE_DISABLED");
					flag = flag | 2;
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					Log.d("WlanService", "WIFI_STATE_ENABLING");
					break;
				// An unknown state marks the current cycle failed without setting a bit.
				case WifiManager.WIFI_STATE_UNKNOWN:
					Log.d("WlanService", "WIFI_STATE_UNKNOWN");
					setUiUpdata("Wlan Fail");
					resultMap.put(num, ITEM_RESULT_FAIL);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mWifiManger = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		registerWifiReceiver();
		Log.d("WlanService", "onCreate: ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterWifiReceiver();
		Log.d("WlanService", "onDestroy: ");
	}

	private void registerWifiReceiver() {
		IntentFilter mWlanStatusFilter = new IntentFilter();
		mWlanStatusFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(mWlanStatusReceiver, mWlanStatusFilter);
	}

	/**
	 * Blocks the calling thread for the whole cycle. If Wi-Fi is on or turning on, it is first
	 * switched off with 5 s pauses. flag is cleared only after that, so a DISABLED broadcast
	 * handled during those pauses does not count toward this cycle.
	 */
	private void startWlanTest(int times) {
		int wifistate = mWifiManger.getWifiState();
		Log.d("WlanService", "wifistate = " + wifistate);
		if(wifistate==WifiManager.WIFI_STATE_ENABLING || wifistate==WifiManager.WIFI_STATE_ENABLED){
			if(wifistate==WifiManager.WIFI_STATE_ENABLING){
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mWifiManger.setWifiEnabled(false);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		int i = 0;
		flag = 0;
		mWifiManger.setWifiEnabled(true);
		// Polls once a second for up to wait_times seconds, about 10 s with the default, until
		// flag is exactly 1 (enabled only); a timeout is logged but the cycle goes on.
		while (i < wait_times && flag != 1) {
			i++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (i >= wait_times) {
			Log.d("WlanService",
					("setWifiEnabled true time:" + i + "isDevices = " + isDevices));
		}
		RunInHelper.ThreadSleep(interval);
		Log.d("WlanService", "close wifi");
		mWifiManger.setWifiEnabled(false);
		i = 0;

		// Needs enabled (1) | disabled (2) = 3; if the enable was never seen, flag stays 2 and
		// this loop runs out the full wait.
		while (i < wait_times && flag != 3) {
			i++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (i >= wait_times) {
			Log.d("WlanService",
					("setWifiEnabled false time:" + i + "isDevices = " + isDevices));
		}
		if (flag == 3) {
			setUiUpdata("Wlan Success");
			resultMap.put(times, ITEM_RESULT_PASS);
		} else {
			Log.d("WlanService", "WLAN test is fail!");
			setUiUpdata("Wlan Fail");
			resultMap.put(times, ITEM_RESULT_FAIL);
		}
		RunInHelper.ThreadSleep(1000);
		// Set before returning, so the wait loop in HandleItemTest normally exits on its first
		// check.
		isFinish = true;
	}

	private void unregisterWifiReceiver() {
		if (mWlanStatusReceiver != null)
			unregisterReceiver(mWlanStatusReceiver);
	}

	@Override
	protected void HandleItemTest() {
		final String TAG = "WlanService";
		Log.d(TAG, "HandleItemTest");
		try {
			interval = paramterJson.optInt("interval", 1);
			wait_times = paramterJson.optInt("wait_times", 10);
			// isDestroy ends the run early, but the finish entry is still written at cycNum.
			while (num < cycNum) {
				isFinish = false;
				Log.d(TAG, "HandleItemTest: num = " + num + "  cycNum = " + cycNum);
				startWlanTest(num);	
				while (!isFinish) {
					RunInHelper.ThreadSleep(500);
					if (isDestroy)
						break;
				}
				if (isDestroy)
					break;
				num++;				
			}

			setUiUpdata("Wlan Finish");
			Log.d(TAG, "HandleItemTest: end , Wlan Finish , num = " + num + "  cycNum = " + cycNum);
			resultMap.put(cycNum, ITEM_RESULT_FINISH);
			setItemResult(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e);
			resultMap.put(num, ITEM_RESULT_FAIL);
			resultMap.put(num + 1, ITEM_RESULT_FINISH);
			Log.d(TAG, "HandleItemTest: end , Wlan fail , num = " + num + "  cycNum = " + cycNum);
			setItemResult(resultMap);
		}
	}

}
