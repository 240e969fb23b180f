package com.factory.runintestii;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.IConsumerIrService;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the program in its host with the shipped configuration (vendor/etc/runintestii): the main
 * screen opens from the manifest, a scripted operator presses the 1 h button, the driver plays
 * Android's part, a device with its cameras, sensors, radios, media and storage, until the report
 * screen opens, and the report's rows are printed. Not part of the default test run (see README).
 */
public class StartRun extends HostTestBase {
    private void device() throws Exception {
        DeviceCamera.addCameras();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(host.app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        host.addSensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        host.addSensor(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        host.addSensor(Sensor.TYPE_LIGHT, 120f);
        host.addSensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 30f, 40f);
        host.addSensor(Sensor.TYPE_PROXIMITY, 5f);
        host.addSensor(Sensor.TYPE_PRESSURE, 1013f);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class,
                new IConsumerIrService.Stub() {
                    @Override
                    public boolean hasIrEmitter() {
                        return true;
                    }

                    @Override
                    public void transmit(String packageName, int carrierFrequency, int[] pattern) {
                    }

                    @Override
                    public int[] getCarrierFrequencies() {
                        return new int[]{30000, 60000};
                    }
                });
        String voice = "vendor/etc/runintestii/voice/";
        host.media(voice + "music.wav", voice + "videotest.flv");
        host.microphoneHears(voice + "music.wav");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = 2 << 18;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 16L << 20;
        memory.totalMem = 32L << 20;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    @Test
    public void operatorStartsOneHourRun() throws Exception {
        device();
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.button_1h).performClick();
        for (String row : host.reportRows(60 * 60 * 1000)) {
            System.out.println("REPORT " + row);
        }
    }
}
