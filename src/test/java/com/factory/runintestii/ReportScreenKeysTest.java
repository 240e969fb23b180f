package com.factory.runintestii;

import android.content.Intent;

import org.junit.Test;

/** BaseActivity's exit sequence, here on the report screen, ends the run and the process. */
public class ReportScreenKeysTest extends HostTestBase {
    @Test
    public void exitSequenceEndsTheProcess() {
        TestReportActivity report = host.launch(TestReportActivity.class, new Intent());
        MainScreenKeysTest.assertExitSequenceEndsTheProcess(host, report);
    }
}
