/*
 * Cycles the GPS location provider through secure settings. HandleItemTest runs startGPSTest once
 * per cycle up to cycNum. That method posts open and close calls to a Handler and polls flag,
 * which is written by the status listener added in initGPS: bit 1 on GPS_EVENT_STARTED and bit 2
 * on GPS_EVENT_STOPPED. A cycle passes when both bits are set. onCreate must run before any test,
 * because openGPS and closeGPS use mLCationMgr and mLcationLst, which it sets up. onDestroy
 * removes both listeners.
 */
package com.factory.runintestii.item.reboot;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.factory.runintestii.RunInHelper;
import com.factory.runintestii.base.ItemBackgroundService;
import com.factory.runintestii.utils.Log;

/**
 * GPS开关测试
 */

public class GpsService extends ItemBackgroundService {

    private LocationManager mLCationMgr = null;
    private LocationListener mLcationLst = null;
    private GpsStatus.Listener mListen = null;
    /**
     * The initial value does not matter, because startGPSTest resets flag to 0 before opening.
     */
    private int flag = 1;
    private int times = 0;
    private int num = 0;

    private int wait_times;
    private int interval;

    /**
     * Bound to the looper of the thread that constructs the service; the settings and location
     * calls are posted through it instead of running on the test thread.
     */
    protected Handler mHandle_gpsctr = new Handler();

    private void closeGPS() {
        mLCationMgr.removeUpdates(mLcationLst);
        Settings.Secure.setLocationProviderEnabled(this.getContentResolver(),
                LocationManager.GPS_PROVIDER, false);
    }

    private void initGPS() {
        Log.d("GpsService", "initGPS: ");
        mLCationMgr = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        if (mLCationMgr != null) {
            // Forwards status events to onGpsStatusChanged, which is where flag bits get set.
            mListen = event -> onGpsStatusChanged(event);
            mLCationMgr.addGpsStatusListener(mListen);
        }
    }

    private boolean isGPSopen() {
        return Settings.Secure.isLocationProviderEnabled(
                this.getContentResolver(),
                LocationManager.GPS_PROVIDER);
    }

    private void openGPS() {

        Settings.Secure.setLocationProviderEnabled(this.getContentResolver(),
                LocationManager.GPS_PROVIDER, true);
        mLCationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                1000, // 周期
                10,     // 最小改变距离
                mLcationLst);
    }

    private void startGPSTest() {
        // If GPS is already enabled, it is closed first with a fixed 5-second pause. A STOPPED
        // event from that close is wiped by the flag reset below.
        if (isGPSopen()) {
            Log.d("GpsService", "GPS is open");
            mHandle_gpsctr.post(new Runnable() {
                @Override
                public void run() {
                    closeGPS();
                }
            });
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reset before the open is posted, so only events from this cycle count.
        flag = 0;
        mHandle_gpsctr.post(new Runnable() {
            @Override
            public void run() {
                openGPS();
            }
        });
        times = 0;

        // Waits up to wait_times one-second polls for the STARTED event.
        while (times < wait_times && (flag != 1)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            times++;
        }
        Log.d("GpsService", "open GPS time:" + times);

        RunInHelper.ThreadSleep(interval);
        mHandle_gpsctr.post(new Runnable() {
            @Override
            public void run() {
                closeGPS();
            }
        });
        Log.d("GpsService", "baal,Runnable close GPS");

        times = 0;
        // Up to wait_times 1.5-second polls for both bits. The default of 10 gives at most 15
        // seconds.
        while (times < wait_times && (flag != 3)) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            times++;

        }
        Log.d("GpsService", "close GPS time:" + times + "flag = " + flag);

        // A missing STARTED event also fails the cycle, since bit 1 would be absent.
        if (flag == 3) {
            setUiUpdata("GPS Success");
            resultMap.put(num, ITEM_RESULT_PASS);
        } else {
            Log.d("GpsService", "GPS Test is fail!");
            setUiUpdata("GPS Fail");
            resultMap.put(num, ITEM_RESULT_FAIL);

        }
        isFinish = true;
    }


    @Override
    protected void HandleItemTest() {
        try {
            interval = paramterJson.optInt("interval", 1);
            wait_times = paramterJson.optInt("wait_times", 10);

            while (num < cycNum) {
                // Cleared per cycle. startGPSTest sets it before returning, so the wait below
                // normally ends at once.
                isFinish = false;
                Log.d("GpsService", "HandleItemTest:GPS Start , num = " + num + "  cycNum = " + cycNum);
                setUiUpdata("GPS Start");
                RunInHelper.ThreadSleep(500);

                startGPSTest();

                while (!isFinish) {
                    RunInHelper.ThreadSleep(500);
                    if(isDestroy) break;
                }
                if(isDestroy) break;
                num++;
            }
            setUiUpdata("GPS Finish");
            Log.d("GpsService", "HandleItemTest: end , GPS Finish , num = " + num + "  cycNum = " + cycNum);
            // Finish goes under key cycNum: with cycNum 2, keys 0 and 1 hold the cycle results and
            // key 2 holds finish.
            resultMap.put(cycNum, ITEM_RESULT_FINISH);
            setItemResult(resultMap);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GpsService", e);
            // The cycle that threw is marked fail, and finish is stored right after it.
            resultMap.put( num, ITEM_RESULT_FAIL);
            resultMap.put(num + 1, ITEM_RESULT_FINISH);

            Log.d("GpsService", "HandleItemTest: end , GPS fail , num = " + num + "  cycNum = " + cycNum);
            setItemResult(resultMap);
        }
    }

    void onGpsStatusChanged(int event) {

        Log.d("GpsService", "onGpsStatusChanged:" + event);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Log.d("GpsService", "GPS_EVENT_STARTED");
                flag = flag | 1;

                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.d("GpsService", "GPS_EVENT_STOPPED");
                flag = flag | 2;

                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Log.d("GpsService", "GPS_EVENT_FIRST_FIX");
                // If no status object is returned, the handler exits without logging the fix time.
                GpsStatus ss = mLCationMgr.getGpsStatus(null);
                if (null == ss)
                    return;
                int timetofix = ss.getTimeToFirstFix();
                Log.d("GpsService", "GPS_EVENT_FIRST_FIX_TIME" + timetofix);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
            default:
                Log.e("GpsService", "onGpsStatusChanged: unknown event:"
                        + event);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initGPS();
        Log.d("GpsService", "onCreate: ");
        // Created after initGPS. The callbacks are empty: the listener exists to be passed to
        // requestLocationUpdates and removeUpdates.
        mLcationLst = new LocationListener() {

            public void onLocationChanged(Location location) {

            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

        };
    }

    @Override
    public void onDestroy() {
        Log.d("GpsService", "onDestroy: ");
        if (mLCationMgr != null) {
            mLCationMgr.removeGpsStatusListener(mListen);
            mLCationMgr.removeUpdates(mLcationLst);
        }
        super.onDestroy();
    }
}
