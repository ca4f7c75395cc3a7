/*
 * Exercises two subclassed audio screens and one other: Audio357286 must store and expand its
 * playlist through its own manager and file without touching Audio358339's, and its playback
 * notification must lead back to Audio357286. Audio358364's track info dialog must show a bundled
 * track's description. Each test opens its screen from a fresh launcher and waits with
 * Host.runUntil for the asynchronous state it then checks.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** A screen written as a subclass of the reference screen, with its own manager and resources. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {
    @Test
    public void aMissingScreensPlaylistGoesThroughItsOwnManagerAndFile() {
        Activity screen = Host.open(Host.launch(), "Audio357286");
        Application app = RuntimeEnvironment.getApplication();
        // The stored status reaching SAVED marks the point where the playlist has been written;
        // checking the files before that would race the save.
        Host.runUntil(() -> Audio357286_PlaylistManager.getStoredStatus(app) == PlaylistStatus.SAVED);

        assertTrue(app.getFileStreamPath("Audio357286_playlist.json").exists());
        // The sibling screen's file being absent and its status staying UNKNOWN show the save went
        // only through Audio357286's own manager.
        assertFalse(app.getFileStreamPath("Audio358339_playlist.json").exists());
        assertEquals(PlaylistStatus.UNKNOWN, Audio358339_PlaylistManager.getStatus(app));
        Playlist expanded = Audio357286_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio357286/playlist_806925_731714_357286", expanded.id);
        // The first three visible rows must match these titles in order, and index 2 of the same
        // playlist resolves to the remote URL for two.mp3.
        assertEquals(Arrays.asList("Tide Pool Tone", "Echo One", "Echo Two"),
                Arrays.asList(Host.texts(Host.row(screen, 0)).get(0), Host.texts(Host.row(screen, 1)).get(0),
                        Host.texts(Host.row(screen, 2)).get(0)));
        assertEquals("http://media.example.com/Audio357286/two.mp3", expanded.getUri(2));
    }

    @Test
    public void anExpandedPlaylistsNotificationOpensItsScreen() {
        Activity screen = Host.open(Host.launch(), "Audio357286");
        AudioService service = Host.service(AudioService.class);
        Host.row(screen, 0).performClick();
        Host.runUntil(service::isPlaying);

        // The foreground notification's content intent is unwrapped through its shadow to the
        // saved Intent, whose target class must be the subclass itself.
        assertEquals(Audio357286.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theTrackInfoOfABundledTrackShowsItsDescription() {
        Audio358364 screen = (Audio358364) Host.open(Host.launch(), "Audio358364");

        // A true return from the long click means the row opened its menu dialog; choosing item 0
        // must lead to track info, and showingTrackInfo flips once that dialog is up.
        assertTrue(Host.row(screen, 0).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.runUntil(() -> screen.showingTrackInfo);

        assertEquals("A short tone at the end of the jetty", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.description_text)).getText().toString());
    }
}
