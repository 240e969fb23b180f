/*
 * Checks that the manifest makes RunInTestIIApplication the application, and that the main screen
 * launched with ACTION_MAIN shows its start controls.
 */
package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The application and the main screen start from the manifest. */
public class RunInTestIITest extends HostTestBase {
    @Test
    public void mainScreenShowsStartButtons() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RunInTestIIApplication);
        RunInTestII main = host.launch(RunInTestII.class, new Intent(Intent.ACTION_MAIN));
        // The eight duration buttons from 1 h to unlimited, plus the query button, must each exist
        // and be visible.
        for (int id : new int[]{R.id.button_1h, R.id.button_2h, R.id.button_3h, R.id.button_4h, R.id.button_6h,
                R.id.button_8h, R.id.button_12h, R.id.button_unlimited, R.id.query}) {
            View button = main.findViewById(id);
            assertNotNull(button);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }
}
