/*
 * Checks that on this screen a bundled track with an absent file still gets an info dialog. The
 * dialog is filled from the track's own title and description instead of its tags. The test
 * repoints the first row at an absent asset, long-presses the row and picks the first menu entry,
 * "Track info".
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Audio357291, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio357291Test {
    @Test
    public void trackInfoOfAMissingBundledFileStillShowsTheTracksOwnTexts() {
        Audio357291 screen = (Audio357291) Host.open(Host.launch(), "Audio357291");
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.wav";

        assertTrue(Host.row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        // The test waits until the screen flags an info dialog as shown, then takes the latest
        // dialog to be that one.
        Host.runUntil(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Open Air Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A clear tone in the open air",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
