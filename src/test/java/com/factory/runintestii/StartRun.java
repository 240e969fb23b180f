package com.factory.runintestii;

import android.content.Intent;

import org.junit.Test;

/**
 * Starts the program in its host with the shipped configuration (vendor/etc/runintestii): the main
 * screen opens from the manifest, a scripted operator presses the 1 h button, the driver plays
 * Android's part until the report screen opens, and the report's rows are printed. Not part of the
 * default test run (see README).
 */
public class StartRun extends HostTestBase {
    @Test
    public void operatorStartsOneHourRun() {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.button_1h).performClick();
        System.out.println("REPORT");
        for (String row : host.reportRows(60 * 60 * 1000)) {
            System.out.println("REPORT " + row);
        }
    }
}
