/*
 * Checks that the screen shows the Up arrow, and that choosing Home starts the launcher activity
 * Activity000 and finishes the screen. The item handler must return true, which marks the
 * selection as consumed.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Audio358326 asks its parent checker whether Up may lead back to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio358326Test {
    @Test
    public void upLeadsBackToTheLauncherThatListsIt() {
        Audio358326 screen = (Audio358326) Host.open(Host.launch(), "Audio358326");
        int options = screen.getSupportActionBar().getDisplayOptions();
        // DISPLAY_HOME_AS_UP is one bit of the options mask, so it is tested with a bitwise and.
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
