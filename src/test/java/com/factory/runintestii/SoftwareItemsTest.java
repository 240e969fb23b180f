package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.ItemBaseActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The software section's items, through the controller. */
public class SoftwareItemsTest extends HostTestBase {
    private final List<Integer> irBursts = new ArrayList<>();

    @Test
    public void softwareItemsPass() {
        DeviceCamera.addCameras();
        host.irService(true, irBursts);
        startRun("software");
        // The items find their media (image.zip) in the shipped folder.
        Constants.RUNIN_CONFIG_PATH = "vendor/etc";
        List<String> rows = host.reportRows(240000);
        assertEquals(Arrays.asList("airplane:0/1", "backlight:0/1", "cpu:0/1", "flashtest:0/1", "gpu:0/1",
                "infrared:0/1", "lcdcolor:0/1", "ledtest:0/1", "sleeptest:0/1", "test2dand3dactivity:0/1",
                "tpopenshort:0/1", "vibrator:0/1", "pass"), rows);
        assertEquals(Arrays.asList(38400), irBursts);
        assertTrue(host.app.getSharedPreferences(interfaceManager.NV_STORE, 0).contains(interfaceManager.LED_STATE + 0));
    }

    @Test
    public void missingCameraEmitterArchiveOrLoadProgram() {
        host.irService(false, irBursts);
        startRun("software_errors");
        Constants.RUNIN_CPUFILE_PATH = "target";
        host.reportRows(240000);
        host.runUntil(() -> false, 3000);
        // No camera and no emitter: the items wait until the controller's watchdog fails them.
        assertTrue(ItemBaseActivity.runinReportMap.get("flashtest").fail > 0);
        assertTrue(ItemBaseActivity.runinReportMap.get("infrared").fail > 0);
        // No image archive: the item ends with no result; no load program: the cycle still passes.
        assertEquals(0, ItemBaseActivity.runinReportMap.get("lcdcolor").total);
        assertEquals(0, ItemBaseActivity.runinReportMap.get("cpu").fail);
        assertEquals(1, ItemBaseActivity.runinReportMap.get("cpu").total);
    }
}
