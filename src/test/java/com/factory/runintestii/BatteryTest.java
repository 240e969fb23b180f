/*
 * Tests the charger notice on the main screen and the battery service by sending sticky
 * ACTION_BATTERY_CHANGED broadcasts through battery() and then stepping the host by 50 ms of fake
 * time, so that the receivers run and any component they start is built. The checks cover the
 * notice text and the layout's background colour, the full-charge count in ProcessData together
 * with the CHARGING flag in the NV store, and the battery text shown on the item screen. The host
 * field, which comes from HostTestBase, builds the screens and services and moves the main looper.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.widget.TextView;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.DefaultItemActivity;
import com.factory.runintestii.utils.ProcessData;

import org.junit.Test;

/** The main screen's charger notice and the battery watch during a run. */
public class BatteryTest extends HostTestBase {
    /**
     * Temperature is given in tenths of a degree, so 450 is read as 45.0 degrees; voltage is fixed
     * at 3800. The broadcast is sticky, so a receiver that registers after it was sent still
     * receives the last battery state.
     */
    private void battery(int level, int tenthsOfDegree, int status, int plugged) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("temperature", tenthsOfDegree).putExtra("status", status).putExtra("plugged", plugged)
                .putExtra("voltage", 3800));
        // Idles the main looper for 50 ms of fake time so the broadcast reaches its receivers
        // before the caller asserts anything.
        host.step(50);
    }

    @Test
    public void mainScreenAsksForTheChargerWhenUnplugged() {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        TextView notice = main.findViewById(R.id.notify_textView);
        // Discharging with plugged 0 is the unplugged case: the notice asks for the charger and
        // the layout turns red. The next broadcast plugs in AC power, which clears the notice and
        // turns the layout white again.
        battery(50, 300, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(main.getString(R.string.insufficient_battery_level), notice.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.mainview_layout).getBackground()).getColor());
        battery(50, 300, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("", notice.getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.mainview_layout).getBackground()).getColor());
    }

    @Test
    public void batteryWatchStopsChargingAfterFirstFullChargeAndRestartsWhenDestroyed() {
        SharedPreferences nv = host.app.getSharedPreferences(interfaceManager.NV_STORE, 0);
        // CHARGING is set to true before the service starts, so the test can see the service
        // switch it off.
        nv.edit().putBoolean(interfaceManager.CHARGING, true).commit();
        RunInHelper.startBatteryService(host.app);
        host.step(50);
        // 35.0 degrees at 80 %: not full.
        battery(80, 350, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(0, ProcessData.getChargeFullTimes());
        assertTrue(nv.getBoolean(interfaceManager.CHARGING, false));
        // 45.0 degrees at 80 %: full.
        battery(80, 450, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(1, ProcessData.getChargeFullTimes());
        assertFalse(nv.getBoolean(interfaceManager.CHARGING, true));
        // Later, charging above the high level is stopped again.
        nv.edit().putBoolean(interfaceManager.CHARGING, true).commit();
        // At 30.0 degrees the temperature is not what stops charging here; the level, one above
        // HIGH_BATT_LEVEL, is what turns CHARGING off after it was set back to true.
        battery(Constants.HIGH_BATT_LEVEL + 1, 300, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertFalse(nv.getBoolean(interfaceManager.CHARGING, true));
        // Stopping the service destroys it at the next step, and the assertion below expects the
        // service to turn charging back on when it is destroyed.
        RunInHelper.stopBatteryService(host.app);
        host.step(50);
        assertTrue(nv.getBoolean(interfaceManager.CHARGING, false));
    }

    @Test
    public void batteryTextReachesTheItemScreen() {
        host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        DefaultItemActivity items = host.launch(DefaultItemActivity.class, new Intent());
        RunInHelper.startBatteryService(host.app);
        battery(60, 355, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        TextView text = items.findViewById(R.id.BatteryTempTextView);
        // The text is polled for up to 5000 ms of real time, with the host stepped on each round,
        // since it may arrive after the broadcast has been handled. 355 tenths is 35.5 degrees, so
        // the text is only required to contain the temperature label followed by 35.
        assertTrue(host.runUntil(() -> text.getText().toString().contains(items.getString(R.string.temp_info) + "35"), 5000));
        assertTrue(text.getText().toString().contains(items.getString(R.string.level_info) + "60%"));
    }
}
