/*
 * Checks that asking for the track info of a bundled track whose file is absent shows a toast
 * naming the file and opens no info dialog. The test points the first row's track at an absent
 * asset and long-presses that row. It picks the first context-menu entry, which must read "Track
 * info", and lets the looper settle before it checks.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio357288, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio357288Test {
    @Test
    public void trackInfoOfAMissingBundledFileNamesTheFileInsteadOfShowingInfo() {
        Audio357288 screen = (Audio357288) Host.open(Host.launch(), "Audio357288");
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.wav";

        // performLongClick returns true only if the long press was handled, which opens the
        // context menu.
        assertTrue(Host.row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        Host.settle();

        assertEquals("Unable to get track info: missing.wav was not found", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }
}
