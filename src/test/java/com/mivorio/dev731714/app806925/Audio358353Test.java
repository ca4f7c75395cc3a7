/*
 * Checks that the Audio358353 screen's track info shows the artist tag of a remote track. The
 * screen's second row comes from a remote list served by Host's local media server. The test waits
 * for that row, registers an artist for the track's url with Robolectric's metadata retriever,
 * opens track info from the long-press menu and reads the artist field.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Audio358353, opened from the launcher: it creates its own track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio358353Test {
    @Test
    public void trackInfoOfARemoteTrackShowsTheArtistItsTagsName() {
        Audio358353 screen = (Audio358353) Host.open(Host.launch(), "Audio358353");
        // The remote row appears only after the list has been fetched, so the test waits for its
        // title before using row 1.
        Host.runUntil(() -> Host.texts(Host.row(screen, 1)).contains("Reef Song"));
        // The retriever returns this artist only for a data source equal to one made from this url
        // with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                "http://media.example.com/Audio358353/one.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reef Band");

        assertTrue(Host.row(screen, 1).performLongClick());
        // The first entry of the long-press menu is taken to be track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.runUntil(() -> screen.showingTrackInfo);

        assertEquals("Reef Band",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }
}
