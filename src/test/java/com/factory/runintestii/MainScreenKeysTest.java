package com.factory.runintestii;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.factory.runintestii.item.BatteryService;
import com.factory.runintestii.utils.ProcessData;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/**
 * The main screen's keys: three Back presses show the private configuration buttons, and the
 * volume sequence Up, Down, Up, Up, Down, Down, Up ends the run and the process (one process a
 * test class: the process ends once).
 */
public class MainScreenKeysTest extends HostTestBase {
    static void press(Activity activity, int... keys) {
        for (int key : keys) {
            activity.onKeyDown(key, null);
        }
    }

    static void assertExitSequenceEndsTheProcess(HostDriver host, Activity activity) {
        ProcessData.setIsRunInTesting(true);
        RunInHelper.startBatteryService(host.app);
        host.step(50);
        assertNotNull(host.service(BatteryService.class));
        // A wrong key (the fourth) starts the count again: seven keys end nothing.
        press(activity, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN,
                KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_DOWN);
        host.step(50);
        assertNotNull(host.service(BatteryService.class));
        assertFalse(activity.isFinishing());

        press(activity, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_UP,
                KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP);
        assertTrue(activity.isFinishing());
        host.step(50);
        assertNull(host.service(BatteryService.class));
        assertTrue(host.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        assertFalse(ProcessData.getIsRunInTesting());
    }

    @Test
    public void backThreeTimesShowsPrivateButtonsAndExitSequenceEndsProcess() {
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        View defined = main.findViewById(R.id.ll_defiend);
        press(main, KEYCODE_BACK, KEYCODE_BACK);
        assertEquals(View.GONE, defined.getVisibility());
        press(main, KEYCODE_BACK);
        assertEquals(View.VISIBLE, defined.getVisibility());

        assertExitSequenceEndsTheProcess(host, main);
    }
}
