/*
 * Runs the sensor section through the controller. The first test declares NFC and adds all
 * sensors, and eight items pass. The second adds only a pressure sensor reading 50 and no NFC
 * feature, and gyro, nfctest and pressure each fail.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.hardware.Sensor;

import org.junit.Test;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The sensor items, through the controller, with the device's sensors present and reporting. */
public class SensorItemsTest extends HostTestBase {
    @Test
    public void sensorItemsPass() {
        // With NFC declared, nfctest passes; the second test leaves the feature undeclared, and
        // nfctest fails.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host.addSensors();
        startRun("sensors");
        assertEquals(Arrays.asList("fingertest:0/1", "gsensor:0/1", "gyro:0/1", "lightsensor:0/1", "magnetic:0/1",
                "nfctest:0/1", "pressure:0/1", "proximity:0/1", "pass"), host.reportRows(180000));
    }

    @Test
    public void missingSensorPressureOutOfRangeAndNoNfcAdapterFail() {
        host.addSensor(Sensor.TYPE_PRESSURE, 50f);
        startRun("sensor_errors");
        assertEquals(Arrays.asList("gyro:1/1", "nfctest:1/1", "pressure:1/1", "fail"), host.reportRows(180000));
    }
}
