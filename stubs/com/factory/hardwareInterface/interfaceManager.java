/*
 * Stand-in for the device's vendor hardware service (com.factory.hardwareInterface), which this
 * machine lacks. The NV items and states that the service keeps on a device (boot start flag and
 * time code, run-in result, charging, LEDs, charger and battery figures) live in one shared
 * preferences store here, "hardware_nv", which outlives a restart and which a run on this machine
 * can set. Vendor programs (/vendor/bin/...) are looked up among the stand-ins in stubs/.
 */
package com.factory.hardwareInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class interfaceManager {
    public static final String NV_STORE = "hardware_nv";
    public static final String RUNIN_START = "runin_start";
    public static final String RUNIN_TEST_TIME = "runin_test_time";
    public static final String RUNIN_RESULT = "runin_result";
    public static final String CHARGING = "charging";
    public static final String LED_STATE = "led_";
    public static final String SMARTPA_CALIBRATED = "smartpa_calibrated";
    /** Where /vendor/bin's programs are found on this machine. */
    public static final String VENDOR_BIN = "stubs/vendor/bin/";

    static Context sContext;

    public interfaceManager(Context context) {
        sContext = context;
    }

    static SharedPreferences store() {
        return sContext.getSharedPreferences(NV_STORE, Context.MODE_PRIVATE);
    }

    public HardwareInfo getHardwareInfo() throws RemoteException {
        HardwareInfo info = new HardwareInfo();
        info.BoardID = Build.BOARD;
        return info;
    }

    public void stop_charge() throws RemoteException {
        store().edit().putBoolean(CHARGING, false).commit();
    }

    public void start_charge() throws RemoteException {
        store().edit().putBoolean(CHARGING, true).commit();
    }

    public void optLed(int led, int color, boolean on) throws RemoteException {
        store().edit().putInt(LED_STATE + led, on ? color : 0).commit();
    }

    public void setRuninTestResult(boolean isPass) throws RemoteException {
        store().edit().putBoolean(RUNIN_RESULT, isPass).commit();
    }

    public void setRuninBootStartDisable(boolean disable) throws RemoteException {
        store().edit().putBoolean(RUNIN_START, !disable).commit();
    }

    public boolean RuninIsStart() throws RemoteException {
        return store().getBoolean(RUNIN_START, false);
    }

    public int getRuninTestTime() throws RemoteException {
        return store().getInt(RUNIN_TEST_TIME, -1);
    }

    /** The touch panel's open/short self test, as a healthy panel answers it. */
    public boolean openShortTp() throws RemoteException {
        return true;
    }

    /** The amplifier's calibration, as a healthy amplifier answers it: done. */
    public boolean smartpaCalibration() throws RemoteException {
        store().edit().putBoolean(SMARTPA_CALIBRATED, true).commit();
        return true;
    }

    public void smartpaCalibrationClear() throws RemoteException {
        store().edit().putBoolean(SMARTPA_CALIBRATED, false).commit();
    }

    /**
     * Runs the command with sh and returns what it prints. A command naming /vendor/bin, or a bare
     * vendor program, runs the stand-in of that name.
     */
    public String Shell_cmd(String cmd) throws RemoteException {
        String line = cmd.trim().replace("/vendor/bin/", VENDOR_BIN);
        String program = line.split("\\s+")[0];
        if (!program.contains("/") && new File(VENDOR_BIN + program).exists()) {
            line = VENDOR_BIN + line;
        }
        try {
            Process process = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }
}
