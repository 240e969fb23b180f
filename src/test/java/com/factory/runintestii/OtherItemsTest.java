package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Environment;

import com.factory.runintestii.base.ItemBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The other section's items: eMMC, memory test (memtester) and QMESA, through the controller. */
public class OtherItemsTest extends HostTestBase {
    private static final File QMESA = new File("stubs/vendor/bin/QMESA");
    private static final File QMESA_AWAY = new File("target/QMESA.away");

    @After
    public void putQmesaBack() {
        if (QMESA_AWAY.exists()) {
            QMESA_AWAY.renameTo(QMESA);
        }
    }

    /** The device's external storage with this much free space, and this much free memory. */
    private void device(int freeGiB) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = freeGiB * (1 << 18);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 4L << 20;
        memory.totalMem = 8L << 20;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    private void start() {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        Constants.RUNIN_CONFIG_PATH = "src/test/resources/runs/other";
        main.findViewById(R.id.button_1h).performClick();
    }

    @Test
    public void storageAndMemoryItemsPass() throws Exception {
        device(2);
        start();
        assertEquals(Arrays.asList("ddrtest:0/1", "emmctest:0/1", "qmesa:0/1", "pass"), host.reportRows(180000));
        String memtester = new String(Files.readAllBytes(new File("data/anr/memory_test.txt").toPath()));
        assertTrue(memtester.contains("Loop 2/2"));
        assertTrue(new String(Files.readAllBytes(new File("data/anr/memory_QMESATest.txt").toPath())).contains("All DONE"));
    }

    @Test
    public void littleSpaceMissingMemtesterOrQmesaFail() {
        device(1);
        assertTrue(QMESA.renameTo(QMESA_AWAY));
        start();
        Constants.RUNIN_DDRFILE_PATH = "target";
        host.reportRows(180000);
        for (String item : new String[]{"emmctest", "ddrtest", "qmesa"}) {
            assertTrue(item, ItemBaseActivity.runinReportMap.get(item).fail > 0);
        }
    }
}
