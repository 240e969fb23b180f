/*
 * Checks what carries a run across a host reboot: the controller's own auto reboot, an unrequested
 * reboot, the NV boot start flag and time code read at boot, and the secret code broadcast.
 * setBootFlag writes the hardware_nv entries that interfaceManager's RuninIsStart and
 * getRuninTestTime read, so each test sets them before calling host.reboot.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.KeyEvent;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.utils.ProcessData;

import org.junit.Test;

import java.util.Arrays;

/** What keeps a run going across reboots: auto reboot and resume, boot start, the secret code. */
public class RebootTest extends HostTestBase {
    @Test
    public void autoRebootResumesTheRunAfterBoot() {
        startRun("reboot");
        assertEquals(Arrays.asList("autoreboot:0/1", "tp_after:0/1", "tp_before:0/1", "pass"), host.reportRows(60000));
        // For one auto reboot, the start, complete and auto reboot counters each end at exactly 1.
        assertEquals(1, ProcessData.getStartRebootCount());
        assertEquals(1, ProcessData.getCompleteRebootCount());
        assertEquals(1, ProcessData.getAutoRebootTimes());
    }

    @Test
    public void rebootNoAutoRebootAskedForStopsTheRun() {
        // The run is marked as under way without a reboot being asked for, so the next boot is
        // unexpected. The report gets a failing exception reboot row, and the run flag is cleared.
        ProcessData.setIsRunInTesting(true);
        host.reboot();
        assertEquals(Arrays.asList("exception reboot times:1/1", "fail"),
                host.reportRows(10000));
        assertFalse(ProcessData.getIsRunInTesting());
    }

    private void setBootFlag(boolean start, int code) {
        // commit writes synchronously, so both values are stored before the reboot reads them.
        host.app.getSharedPreferences(interfaceManager.NV_STORE, 0).edit()
                .putBoolean(interfaceManager.RUNIN_START, start).putInt(interfaceManager.RUNIN_TEST_TIME, code).commit();
    }

    @Test
    public void bootStartRunsAtTheStoredRateOnceTheBatteryAllows() throws Exception {
        setBootFlag(true, 101);
        host.reboot();
        host.step(50);
        assertTrue(host.top(RunInTestII.class) != null);
        // The default of true means this passes only if the flag was stored as false, that is, the
        // boot start cleared it.
        assertFalse(host.app.getSharedPreferences(interfaceManager.NV_STORE, 0).getBoolean(interfaceManager.RUNIN_START, true));
        Constants.RUNIN_CONFIG_PATH = "src/test/resources/runs/rates";
        // At level 20 on USB the run does not start. The same sticky broadcast at level 50 lets it
        // start, and the rates configuration chosen above then gives tp_software two cycles at a
        // rate of 2.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        host.step(50);
        assertFalse(ProcessData.getIsRunInTesting());
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(Arrays.asList("tp_software:0/2", "pass"), host.reportRows(60000));
        assertEquals(2, ProcessData.getCycleConfigRate());
    }

    @Test
    public void startFromTheBootScreenEndsThePendingBootStart() throws Exception {
        setBootFlag(true, 101);
        host.reboot();
        host.step(50);
        Constants.RUNIN_CONFIG_PATH = "src/test/resources/runs/rates";
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        host.step(50);
        // The operator starts the private configuration while the boot start waits for the battery.
        privateConfiguration("two");
        RunInTestII main = host.top(RunInTestII.class);
        MainScreenKeysTest.press(main, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        main.findViewById(R.id.button_private_configuration).performClick();
        host.step(50);
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        // The report holds the private configuration's two items at rate 1, not the rates run that
        // the boot start was waiting to begin.
        assertEquals(Arrays.asList("gpu:0/1", "tpopenshort:0/1", "pass"), host.reportRows(60000));
        assertEquals(1, ProcessData.getCycleConfigRate());
    }

    @Test
    public void bootWithoutFlagOrWithCodeOutOfRangeStartsNothing() {
        setBootFlag(false, 101);
        host.reboot();
        host.step(50);
        // With the flag false, the boot opens no main screen. With the flag true but code 107 it
        // opens none either, unlike code 101 above.
        assertNull(host.top(RunInTestII.class));
        setBootFlag(true, 107);
        host.reboot();
        host.step(50);
        assertNull(host.top(RunInTestII.class));
    }

    @Test
    public void secretCodeOpensTheMainScreen() {
        // The broadcast goes to the receivers declared in the manifest. The first code opens
        // nothing; only the second brings up the main screen.
        host.sendToManifestReceivers(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://1234")));
        host.step(50);
        assertNull(host.top(RunInTestII.class));
        host.sendToManifestReceivers(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://1397268451")));
        host.step(50);
        assertTrue(host.top(RunInTestII.class) != null);
    }
}
