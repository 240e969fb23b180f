package com.factory.runintestii;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;

import org.junit.Test;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The sensor items, through the controller, with the device's sensors present and reporting. */
public class SensorItemsTest extends HostTestBase {
    private void start(String run) {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        Constants.RUNIN_CONFIG_PATH = "src/test/resources/runs/" + run;
        main.findViewById(R.id.button_1h).performClick();
    }

    @Test
    public void sensorItemsPass() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host.addSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        host.addSensor(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        host.addSensor(Sensor.TYPE_LIGHT, 120f);
        host.addSensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 30f, 40f);
        host.addSensor(Sensor.TYPE_PROXIMITY, 5f);
        host.addSensor(Sensor.TYPE_PRESSURE, 1013f);
        start("sensors");
        assertEquals(Arrays.asList("fingertest:0/1", "gsensor:0/1", "gyro:0/1", "lightsensor:0/1", "magnetic:0/1",
                "nfctest:0/1", "pressure:0/1", "proximity:0/1", "pass"), host.reportRows(180000));
    }

    @Test
    public void missingSensorPressureOutOfRangeAndNoNfcAdapterFail() {
        host.addSensor(Sensor.TYPE_PRESSURE, 50f);
        start("sensor_errors");
        assertEquals(Arrays.asList("gyro:1/1", "nfctest:1/1", "pressure:1/1", "fail"), host.reportRows(180000));
    }
}
