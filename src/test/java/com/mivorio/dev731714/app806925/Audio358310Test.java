/*
 * Checks that when the tags of the remote second track cannot be read, the track-info request ends
 * with nothing pending and no dialog with id 3 left. No info dialog may be shown either.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Audio358310, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio358310Test {
    @Test
    public void unreadableTagsEndTheTrackInfoRequestWithoutADialog() {
        Audio358310 screen = (Audio358310) Host.open(Host.launch(), "Audio358310");
        String remote = screen.getResources().getStringArray(R.array.Audio358310_track_files)[1];
        // The exception is keyed on the address together with an empty header map. It fires only
        // for a setDataSource call made with that same pair, as RemoteInfoTask makes.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException("no tags"));

        assertTrue(Host.row(screen, 1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        Host.runUntil(() -> screen.pendingItem == null && shadowOf(screen).getDialogById(3) == null);

        assertFalse(screen.showingTrackInfo);
    }
}
