package com.factory.runintestii;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.factory.runintestii.base.DefaultItemActivity;

import org.junit.Test;

/** The item screen's exit sequence ends the run, the main screen and the process. */
public class ItemScreenKeysTest extends HostTestBase {
    @Test
    public void exitSequenceEndsTheProcess() {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        DefaultItemActivity items = host.launch(DefaultItemActivity.class, new Intent());
        MainScreenKeysTest.assertExitSequenceEndsTheProcess(host, items);
        assertTrue(main.isFinishing());
    }
}
