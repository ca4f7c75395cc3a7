/*
 * Checks that when the first track's bundled file is absent, this screen still opens an info
 * dialog with the track's title and the fixed text "This track has no information". The test
 * changes the track in the service's playlist rather than through the list adapter. It then
 * long-presses the row, picks the first menu entry and waits for the screen to show its dialog.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The one screen of its batch that tells of a bundled track it cannot open. */
@RunWith(RobolectricTestRunner.class)
public class Audio358335Test {
    @Test
    public void theTrackInfoOfAMissingBundledTrackSaysItHasNoInformation() {
        Audio358335 screen = (Audio358335) Host.open(Host.launch(), "Audio358335");
        Host.service(AudioService.class).getPlaylist().getItem(0).uri = "missing.wav";

        assertTrue(Host.row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        Host.runUntil(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Dusk Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("This track has no information",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
