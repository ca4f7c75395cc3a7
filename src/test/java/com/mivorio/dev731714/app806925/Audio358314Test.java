package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio358314, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio358314Test {
    @Test
    public void aTrackInfoProgressWithNoTrackPendingEndsInAToast() {
        Audio358314 screen = (Audio358314) Host.open(Host.launch(), "Audio358314");

        // As when the progress dialog comes back with the activity and no track waits for info.
        screen.showDialog(3);
        Host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }
}
