package com.factory.runintestii;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Each test starts on a fresh device (HostDriver.resetDevice). A device never calls
 * Application.onTerminate, which ends the process (System.exit); the test host would call it after
 * each test, so the application is handed back before that.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    private static final File PRIVATE_FOLDER = new File("/data/data/com.factory.runintestii/runintestii_config");
    protected HostDriver host;

    @Before
    public void startDevice() {
        HostDriver.resetDevice();
        host = new HostDriver();
    }

    /** The main screen, with the run configuration src/test/resources/runs/<run>. */
    protected RunInTestII openMain(String run) {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        Constants.RUNIN_CONFIG_PATH = "src/test/resources/runs/" + run;
        return main;
    }

    /** The configuration editor's private folder holds the configuration src/test/resources/runs/<run>. */
    protected void privateConfiguration(String run) throws IOException {
        PRIVATE_FOLDER.mkdirs();
        for (File file : new File("src/test/resources/runs/" + run + "/runintestii").listFiles()) {
            Files.copy(file.toPath(), new File(PRIVATE_FOLDER, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The operator starts that configuration with the 1 h button. */
    protected void startRun(String run) {
        openMain(run).findViewById(R.id.button_1h).performClick();
    }

    @After
    public void stopDevice() {
        host.shutdown();
        RuntimeEnvironment.application = null;
        for (File file : PRIVATE_FOLDER.exists() ? PRIVATE_FOLDER.listFiles() : new File[0]) {
            file.delete();
        }
        PRIVATE_FOLDER.delete();
    }
}
