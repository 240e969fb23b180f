/*
 * Runs the reboot section's radio items through the controller. The first test has Bluetooth,
 * location status and radio broadcasts available; the second withholds all three, and then only
 * subsystemreboot still passes.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

/** The reboot section's items: Bluetooth, GPS, Wi-Fi and subsystem reboot, through the controller. */
public class RebootItemsTest extends HostTestBase {
    /**
     * Both settings are static and outlive a test, so they are put back after each one to keep the
     * failing setup from reaching later tests.
     */
    @After
    public void restoreRadios() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        DeviceLocationManager.reportsStatus = true;
    }

    @Test
    public void radiosSwitchAndSubsystemHasNoCrash() {
        startRun("radios");
        assertEquals(Arrays.asList("bluetooth:0/1", "gps:0/1", "subsystemreboot:0/1", "wlan:0/1", "pass"),
                host.reportRows(120000));
    }

    @Test
    public void missingAdapterOrSilentRadiosFail() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DeviceLocationManager.reportsStatus = false;
        host.radioBroadcasts = false;
        startRun("radios");
        assertEquals(Arrays.asList("bluetooth:1/1", "gps:1/1", "subsystemreboot:0/1", "wlan:1/1", "fail"),
                host.reportRows(120000));
    }
}
