/*
 * Checks the track-info dialog of the Audio358367 screen. Each test long-presses a row, picks the
 * first menu entry, waits for the screen's showingTrackInfo flag and reads the latest dialog. One
 * test breaks the bundled file first and expects the title to still show, with an empty artist.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Audio358367 fetches track info through its own listener and runnable classes. */
@RunWith(RobolectricTestRunner.class)
public class Audio358367Test {
    private Audio358367 screen;

    @Before
    public void open() {
        screen = (Audio358367) Host.open(Host.launch(), "Audio358367");
    }

    /**
     * Waiting on showingTrackInfo covers any background lookup before the latest dialog is read.
     */
    private Dialog trackInfo(int row) {
        assertTrue(Host.row(screen, row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        Host.runUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTagsOfABundledTrack() {
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Forest Tone", text(info, R.id.title_text));
        assertEquals("A calm tone among the trees", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsTheTrack() {
        AudioService service = Host.service(AudioService.class);
        // Playing a row makes the service hold the playlist whose item 0 is changed below.
        Host.row(screen, 1).performClick();
        Host.runUntil(() -> service.isPlaying());
        // An unopenable file makes the tag lookup fail; the dialog must still appear.
        service.getPlaylist().getItem(0).uri = "missing.wav";
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Forest Tone", text(info, R.id.title_text));
        // trackInfoArtist is the screen's field for the looked-up artist, and it stays empty when
        // the file cannot be read.
        assertEquals("", screen.trackInfoArtist);
    }
}
