package com.factory.runintestii;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.util.ArrayList;

/**
 * Starts the program in its host with the shipped configuration (vendor/etc/runintestii): the main
 * screen opens from the manifest, a scripted operator presses the 1 h button, the driver plays
 * Android's part, a device with its cameras, sensors, radios, media and storage, until the report
 * screen opens, and the report's rows are printed. Not part of the default test run (see README).
 */
public class StartRun extends HostTestBase {
    @Test
    public void operatorStartsOneHourRun() throws Exception {
        DeviceCamera.addCameras();
        host.addCamera2();
        host.addSensors();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host.irService(true, new ArrayList<>());
        String voice = "vendor/etc/runintestii/voice/";
        host.media(voice + "music.wav", voice + "videotest.flv");
        host.microphoneHears(voice + "music.wav");
        host.storageAndMemory(2, 16L << 20);
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.button_1h).performClick();
        for (String row : host.reportRows(60 * 60 * 1000)) {
            System.out.println("REPORT " + row);
        }
    }
}
