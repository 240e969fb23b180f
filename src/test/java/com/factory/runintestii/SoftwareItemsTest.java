package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.IConsumerIrService;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.ItemBaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The software section's items, through the controller. */
public class SoftwareItemsTest extends HostTestBase {
    private final List<Integer> irBursts = new ArrayList<>();

    /** The device's IR service, with or without an emitter. */
    private void irService(boolean emitter) {
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class,
                new IConsumerIrService.Stub() {
                    @Override
                    public boolean hasIrEmitter() {
                        return emitter;
                    }

                    @Override
                    public void transmit(String packageName, int carrierFrequency, int[] pattern) {
                        irBursts.add(carrierFrequency);
                    }

                    @Override
                    public int[] getCarrierFrequencies() {
                        return new int[]{30000, 60000};
                    }
                });
    }

    private void start(String run) {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        Constants.RUNIN_CONFIG_PATH = "src/test/resources/runs/" + run;
        main.findViewById(R.id.button_1h).performClick();
    }

    @Test
    public void softwareItemsPass() {
        DeviceCamera.addCameras();
        irService(true);
        start("software");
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
        irService(false);
        start("software_errors");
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
