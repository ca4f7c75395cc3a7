/*
 * Checks the track-info dialog of the Audio358348 screen. Each test long-presses a row, picks the
 * first menu entry, waits for the screen's showingTrackInfo flag and reads the latest dialog. The
 * second test first makes the bundled track's file unopenable, to check that the title still
 * shows.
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

/** Audio358348 looks up track info through its named helpers (AudioInfoCallback, AudioResetRunnable). */
@RunWith(RobolectricTestRunner.class)
public class Audio358348Test {
    /**
     * Opened afresh before each test through Host, with the launcher's shared AudioService bound.
     */
    private Audio358348 screen;

    @Before
    public void open() {
        screen = (Audio358348) Host.open(Host.launch(), "Audio358348");
    }

    /**
     * Always uses row 0. The first menu entry is taken to be track info, and the dialog is read
     * only after the screen's flag is set.
     */
    private Dialog trackInfoOfFirstRow() {
        assertTrue(Host.row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        Host.runUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrackInfoOfItsBundledTrack() {
        Dialog info = trackInfoOfFirstRow();
        assertTrue(info.isShowing());
        assertEquals("River Tone", text(info, R.id.title_text));
        assertEquals("A flowing tone", text(info, R.id.description_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedStillShowsItsTitle() {
        AudioService service = Host.service(AudioService.class);
        // Playing row 1 makes the service hold the playlist whose item 0 is changed below.
        Host.row(screen, 1).performClick();
        Host.runUntil(() -> service.isPlaying());
        // Points item 0 at a file that cannot be opened, so the info lookup fails while the dialog
        // must still show the title.
        service.getPlaylist().getItem(0).uri = "missing.wav";

        Dialog info = trackInfoOfFirstRow();
        assertTrue(info.isShowing());
        assertEquals("River Tone", text(info, R.id.title_text));
    }
}
