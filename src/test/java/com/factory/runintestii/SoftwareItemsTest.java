/*
 * Runs the software section through the controller and also starts two items directly. Some tests
 * build their own configuration folder under target. Constants paths are changed after startRun,
 * so the items read them while reportRows drives the run. irBursts collects what the host's
 * infrared service is sent.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.item.software.GpuActivity;
import com.factory.runintestii.item.software.TpOpenShortService;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The software section's items, through the controller. */
public class SoftwareItemsTest extends HostTestBase {
    /**
     * Filled by the host's infrared service. The passing run expects it to hold a single entry.
     */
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
        // Exactly one entry, 38400, reaches the infrared service during the run.
        assertEquals(Arrays.asList(38400), irBursts);
        // optLed stores each LED under led_ plus its number, so the presence of led_0 shows that
        // LED 0 was set during the run.
        assertTrue(host.app.getSharedPreferences(interfaceManager.NV_STORE, 0).contains(interfaceManager.LED_STATE + 0));
    }

    @Test
    public void imageArchiveWithoutImagesEndsTheLcdItem() throws Exception {
        File folder = new File("target/runs/no_images/runintestii");
        folder.mkdirs();
        Files.copy(new File("src/test/resources/runs/software_errors/runintestii/OtherConfig.json").toPath(),
                new File(folder, "OtherConfig.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // This configuration has lcdcolor as its only item, with one cycle, a cycle time of 300
        // and an interval of 50.
        Files.write(new File(folder, "SoftwareConfig.json").toPath(), ("{\"itemConfig\": [{\"Action\": "
                + "\"com.factory.runintestii.lcdcolor\", \"Name\": \"lcdcolor\", \"Support\": true, \"IsForeGround\": true, "
                + "\"ParamOneCycle\": 1, \"ParameOneCycleTime\": \"300\", \"Parameter\": {\"interval\": 50}}]}").getBytes());
        // The archive holds only readme.txt, so there is no image for the item to show.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "image.zip")))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("no images".getBytes());
        }
        openMain("software_errors");
        Constants.RUNIN_CONFIG_PATH = "target/runs/no_images";
        host.top(RunInTestII.class).findViewById(R.id.button_1h).performClick();
        // lcdcolor ends with no cycle recorded, shown as 0/0, and the run still passes.
        assertEquals(Arrays.asList("lcdcolor:0/0", "pass"), host.reportRows(30000));
    }

    @Test
    public void itemsStartWithoutTheirParameter() {
        RunInHelper.setAppContext(host.app);
        // The item control intents carry no parameter. The test only checks that the activity and
        // the service start anyway.
        host.launch(GpuActivity.class, RunInHelper.getItemControlIntent("gpu", 1, 0, "com.factory.runintestii.gpu"));
        host.app.startService(RunInHelper.getItemControlIntent("tpopenshort", 1, 1, "com.factory.runintestii.tpopenshort"));
        host.step(50);
        assertNotNull(host.top(GpuActivity.class));
        assertNotNull(host.service(TpOpenShortService.class));
    }

    @Test
    public void missingCameraEmitterArchiveOrLoadProgram() {
        host.irService(false, irBursts);
        startRun("software_errors");
        // Changed once the run has started, before reportRows drives the items.
        Constants.RUNIN_CPUFILE_PATH = "target";
        // The items end by themselves, well before the controller's watchdog.
        host.reportRows(30000);
        // A condition that is never true just lets 3 s more of host time pass before
        // runinReportMap is checked.
        host.runUntil(() -> false, 3000);
        // No camera and no emitter: the items fail their cycle.
        assertTrue(ItemBaseActivity.runinReportMap.get("flashtest").fail > 0);
        assertTrue(ItemBaseActivity.runinReportMap.get("infrared").fail > 0);
        // No image archive: the item ends with no result; no load program: the cycle still passes.
        assertEquals(0, ItemBaseActivity.runinReportMap.get("lcdcolor").total);
        assertEquals(0, ItemBaseActivity.runinReportMap.get("cpu").fail);
        assertEquals(1, ItemBaseActivity.runinReportMap.get("cpu").total);
    }
}
