/*
 * Drives the other section through the controller and checks the report rows, read as
 * name:failures/total, along with the logs that memtester and QMESA leave under data/anr. One test
 * moves the QMESA program out of stubs/vendor/bin so that it is absent. The @After method moves it
 * back so that later tests find it.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.factory.runintestii.base.ItemBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The other section's items: eMMC, memory test (memtester) and QMESA, through the controller. */
public class OtherItemsTest extends HostTestBase {
    private static final File QMESA = new File("stubs/vendor/bin/QMESA");
    private static final File QMESA_AWAY = new File("target/QMESA.away");

    /**
     * JUnit calls this after every test, whether it passed or failed. The exists check makes it do
     * nothing for tests that never moved the file.
     */
    @After
    public void putQmesaBack() {
        if (QMESA_AWAY.exists()) {
            QMESA_AWAY.renameTo(QMESA);
        }
    }

    @Test
    public void storageAndMemoryItemsPass() throws Exception {
        // 4L << 20 is 4,194,304 bytes.
        host.storageAndMemory(2, 4L << 20);
        startRun("other");
        assertEquals(Arrays.asList("ddrtest:0/1", "emmctest:0/1", "qmesa:0/1", "pass"), host.reportRows(180000));
        String memtester = new String(Files.readAllBytes(new File("data/anr/memory_test.txt").toPath()));
        assertTrue(memtester.contains("Loop 2/2"));
        assertTrue(new String(Files.readAllBytes(new File("data/anr/memory_QMESATest.txt").toPath())).contains("All DONE"));
    }

    @Test
    public void unmountedStorageFailsTheEmmcCycle() {
        host.storageAndMemory(2, 4L << 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startRun("no_storage");
        // The item ends by itself, well before the controller's watchdog.
        assertEquals(Arrays.asList("emmctest:1/1", "fail"), host.reportRows(20000));
    }

    @Test
    public void littleSpaceMissingMemtesterOrQmesaFail() {
        // With 1 in place of 2 and QMESA moved away, each of emmctest, ddrtest and qmesa must
        // record at least one failed cycle.
        host.storageAndMemory(1, 4L << 20);
        assertTrue(QMESA.renameTo(QMESA_AWAY));
        startRun("other");
        // This is set only after startRun has returned, so it applies to the items that reportRows
        // then drives.
        Constants.RUNIN_DDRFILE_PATH = "target";
        host.reportRows(180000);
        for (String item : new String[]{"emmctest", "ddrtest", "qmesa"}) {
            assertTrue(item, ItemBaseActivity.runinReportMap.get(item).fail > 0);
        }
    }
}
