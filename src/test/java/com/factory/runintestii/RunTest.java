/*
 * Runs whole sessions: a main screen button starts the cycle controller, the items report, and
 * host.reportRows returns the report rows as name:failures/total, followed by pass or fail.
 * saveReport skips the run by writing report.dat directly, so the report screen's pass rule can be
 * checked with chosen numbers. Static ProcessData and ItemBaseActivity.runinReportMap are read
 * afterwards to check position, rate and results.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.ItemBaseActivity;
import com.factory.runintestii.utils.FileUtils;
import com.factory.runintestii.utils.ProcessData;
import com.factory.runintestii.utils.ReportUtil;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A run from the main screen's buttons through the cycle controller and its items to the report. */
public class RunTest extends HostTestBase {
    @Test
    public void durationButtonRunsItemsToReport() {
        startRun("two");
        // Afterwards the run flag is cleared, and report.txt and test_time.txt exist under
        // /data/anr.
        assertEquals(Arrays.asList("gpu:0/1", "tpopenshort:0/1", "pass"), host.reportRows(60000));
        assertEquals(1, ProcessData.getCycleConfigRate());
        assertFalse(ProcessData.getIsRunInTesting());
        assertTrue(new File("/data/anr/report.txt").exists());
        assertTrue(new File("/data/anr/test_time.txt").exists());
    }

    @Test
    public void rateMultipliesSectionCyclesAndZeroRunsEachSectionOnce() {
        openMain("rates").findViewById(R.id.button_2h).performClick();
        // On rates, the 2 h button gives tp_software two cycles. The unlimited button below runs
        // the four items once each.
        assertEquals(Arrays.asList("tp_software:0/2", "pass"), host.reportRows(60000));

        // A new run after a finished one starts again from the first section, in the same service.
        host.top(TestReportActivity.class).finish();
        host.step(50);
        openMain("rates").findViewById(R.id.button_unlimited).performClick();
        assertEquals(Arrays.asList("tp_camera:0/1", "tp_other:0/1", "tp_reboot:0/1", "tp_software:0/1", "pass"),
                host.reportRows(60000));
    }

    @Test
    public void privateConfigurationRunsTheEditorsFolder() throws IOException {
        privateConfiguration("two");
        RunInTestII main = openMain("rates");
        main.findViewById(R.id.button_private_configuration).performClick();
        // The rows are the private configuration's two items, not those of the rates folder the
        // main screen was opened with.
        assertEquals(Arrays.asList("gpu:0/1", "tpopenshort:0/1", "pass"), host.reportRows(60000));
    }

    @Test
    public void runStoppedInsideASectionKeepsItsPosition() {
        startRun("two");
        assertTrue(host.runUntil(() -> ProcessData.getCurrentSectionIndex() == 1, 30000));
        ProcessData.setIsRunInTesting(false);
        // After the flag is cleared, the test waits until two items have reported, then lets 4 s
        // more pass, since a condition of false only advances host time. The section index must
        // still be 1.
        host.runUntil(() -> ItemBaseActivity.runinReportMap.size() == 2, 30000);
        host.runUntil(() -> false, 4000);
        assertEquals(1, ProcessData.getCurrentSectionIndex());
    }

    @Test
    public void timedOutItemCountsAsFailed() {
        // With no camera2 camera the burst shot item closes without a result, so only the
        // controller's watchdog can end it.
        startRun("timeout");
        assertEquals(Arrays.asList("burstshottest:1/1", "fail"), host.reportRows(120000));
    }

    @Test
    public void failedVerifyItemStopsTheRun() {
        SharedPreferences prefs = host.app.getSharedPreferences("runintest_pref", 0);
        // These two preferences make subsystemreboot fail, and the report then holds only that
        // row.
        prefs.edit().putBoolean(ProcessData.PREF_ADSP_PATH_EXISTS, true).putInt(ProcessData.PREF_ADSP_CRASH_NUM, 3).commit();
        startRun("verify");
        assertEquals(Arrays.asList("subsystemreboot:1/1", "fail"), host.reportRows(60000));
    }

    /**
     * Takes triples of name, total and failures: ("a", 9, 1) gives a total of 9 with 1 failure.
     * Totals and failures must be Integer values, and the argument count must be a multiple of
     * three. The map is saved as report.dat, which the report screen launched next shows.
     */
    private Map<String, ReportUtil> saveReport(Object... nameTotalFail) {
        Map<String, ReportUtil> map = new HashMap<>();
        for (int i = 0; i < nameTotalFail.length; i += 3) {
            ReportUtil report = new ReportUtil();
            report.total = (Integer) nameTotalFail[i + 1];
            report.fail = (Integer) nameTotalFail[i + 2];
            map.put((String) nameTotalFail[i], report);
        }
        FileUtils.saveObject(host.app, (java.io.Serializable) map, "report.dat");
        return map;
    }

    private boolean nvResult() {
        // An absent result reads as false, so only a stored pass returns true.
        return host.app.getSharedPreferences(interfaceManager.NV_STORE, 0).getBoolean(interfaceManager.RUNIN_RESULT, false);
    }

    @Test
    public void reportPassFailRule() {
        // Up to a ninth of the results may fail: 1 of 9 passes and is listed with 0 failures.
        saveReport("a", 9, 1, "b", 8, 0);
        host.launch(TestReportActivity.class, new Intent());
        // The 1 failure of 9 for a falls within a ninth and shows as 0/9. The run passes, and the
        // NV result is stored as true.
        assertEquals(Arrays.asList("a:0/9", "b:0/8", "pass"), host.reportRows(5000));
        assertTrue(nvResult());
        TestReportActivity report = host.top(TestReportActivity.class);
        // After 300 s of host time the content view reads PASS, and a back key press brings the
        // list back into view.
        host.step(300 * 1000);
        android.widget.TextView result = report.findViewById(R.id.content);
        assertEquals("PASS", result.getText().toString());
        report.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        host.step(50);
        assertEquals(android.view.View.VISIBLE, report.findViewById(R.id.listview_list).getVisibility());
        report.finish();
        host.step(50);

        // 1 of 8 is more than a ninth.
        saveReport("a", 9, 1, "b", 8, 1);
        host.launch(TestReportActivity.class, new Intent());
        // For b, 1/8 = 0.125 exceeds 1/9 ≈ 0.111, so b keeps its failure and the run fails.
        assertEquals(Arrays.asList("a:0/9", "b:1/8", "fail"), host.reportRows(5000));
        assertFalse(nvResult());
        host.top(TestReportActivity.class).finish();
        host.step(50);

        // An unexpected reboot fails the run.
        saveReport("a", 9, 0, "exception reboot times", 1, 1);
        host.launch(TestReportActivity.class, new Intent());
        assertEquals(Arrays.asList("a:0/9", "exception reboot times:1/1", "fail"),
                host.reportRows(5000));
    }
}
