package com.factory.runintestii;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts on a fresh device (HostDriver.resetDevice). A device never calls
 * Application.onTerminate, which ends the process (System.exit); the test host would call it after
 * each test, so the application is handed back before that.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected HostDriver host;

    @Before
    public void startDevice() {
        HostDriver.resetDevice();
        host = new HostDriver();
    }

    @After
    public void stopDevice() {
        host.shutdown();
        RuntimeEnvironment.application = null;
    }
}
