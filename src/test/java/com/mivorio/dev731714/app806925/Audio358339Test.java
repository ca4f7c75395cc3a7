/*
 * Drives the Audio358339 screen through Host, which opens it from the launcher row and hands it
 * the one shared AudioService. Each test taps rows, buttons or menu items, then waits with
 * Host.runUntil until the service reaches the awaited state before it asserts. Track ends are
 * simulated by moving the main looper's clock past Host.TRACK_MILLIS. Some tests edit the
 * service's playlist items in place to force failures or fallbacks, so each test relies on @Before
 * opening a fresh launcher and screen.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** The reference audio screen, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio358339Test {
    /**
     * The rows in list order; the shuffle and share tests also use it as the list-order playlist.
     */
    private static final List<String> TITLES = Arrays.asList("Morning Tone", "Evening Tone", "SoundHelix Song 1");

    /**
     * The screen under test, reopened before every test.
     */
    private Audio358339 screen;
    /**
     * The AudioService instance that Host binds to the screen, so its state is what the screen
     * controls.
     */
    private AudioService service;

    @Before
    public void open() {
        // Host.open matches the launcher row by title, class name or simple class name, then waits
        // until the screen's RecyclerView has rows.
        screen = (Audio358339) Host.open(Host.launch(), "Audio358339");
        service = Host.service(AudioService.class);
    }

    /**
     * Reads the title the screen shows, which the tests compare with the service's current item.
     */
    private String shownTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * A tap only asks the service to play, so this waits until the service reports playing before
     * the caller asserts.
     */
    private void play(int row) {
        Host.row(screen, row).performClick();
        Host.runUntil(() -> service.isPlaying());
    }

    private void endTrack() {
        // Every track is given TRACK_MILLIS of media by Host, so moving the main clock 100 ms
        // beyond that passes the track's end; settle then delivers the service's reaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        Host.settle();
    }

    /**
     * Builds the titles by scrolling each position into view, because only bound rows have views.
     * The first visible text of each row is taken as its title.
     */
    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = new String[recycler.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = Host.texts(Host.row(screen, i)).get(0);
        }
        return Arrays.asList(titles);
    }

    @Test
    public void listsTheTracksOfItsArrays() {
        assertEquals(TITLES, rows());
    }

    @Test
    public void playsATappedTrackAndNextTakesTheServiceToTheFollowingOne() {
        play(0);
        assertEquals("Morning Tone", shownTitle());
        // The playing row is marked by its activated state.
        assertTrue(Host.row(screen, 0).isActivated());

        screen.findViewById(R.id.next).performClick();
        Host.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Evening Tone"));
        assertEquals("Evening Tone", shownTitle());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        // Repeat-one is switched on before playing, so the end of row 1 starts the same track
        // again rather than moving on.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        play(1);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
    }

    /**
     * Taps next and waits until the service plays a different title. A repeated title would
     * therefore time out rather than return.
     */
    private String next() {
        String before = service.getCurrentItem().title;
        screen.findViewById(R.id.next).performClick();
        Host.runUntil(() -> service.isPlaying() && !service.getCurrentItem().title.equals(before));
        return service.getCurrentItem().title;
    }

    @Test
    public void shuffleKeepsTheRowsPlayingWhatTheyShowAndNextFollowsTheShuffledOrder() {
        play(0);
        List<String> order;
        // A shuffle can come out in list order, which would prove nothing, so shuffle is switched
        // on again until it gives a different order. Each pass checks that switching shuffle on
        // keeps the current track, that two nexts reach the other two titles, and that a third
        // wraps back to the start of the three-track cycle.
        do { // until the shuffled order differs from the list's
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals("Morning Tone", service.getCurrentItem().title);
            order = Arrays.asList("Morning Tone", next(), next());
            assertEquals(new HashSet<>(TITLES), new HashSet<>(order));
            assertEquals("Morning Tone", next());
        } while (order.equals(TITLES));
        // Under shuffle, tapping a row must still play the title that row shows, not the track at
        // that position in the shuffled order.
        for (int row = 0; row < TITLES.size(); row++) {
            play(row);
            assertEquals(rows().get(row), service.getCurrentItem().title);
        }
        // After row 2 plays, next follows the shuffled cycle. For example, with order [Morning,
        // SoundHelix, Evening], the index of "SoundHelix Song 1" is 1, (1+1)%3 is 2, so "Evening
        // Tone" is expected.
        assertEquals(order.get((order.indexOf(TITLES.get(2)) + 1) % 3), next());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        String current = service.getCurrentItem().title;
        // With shuffle off, next follows list order. From "SoundHelix Song 1" at index 2, (2+1)%3
        // gives 0, so "Morning Tone" is expected.
        assertEquals(TITLES.get((TITLES.indexOf(current) + 1) % 3), next());
    }

    @Test
    public void withoutRepeatTheLastTrackEndsPlayback() {
        play(2);
        endTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void sharesTheTrackThatIsPlaying() {
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the row's long-press menu and picks its first entry, after checking that this entry is
     * "Track info".
     */
    private void chooseTrackInfo(int row) {
        assertTrue(Host.row(screen, row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
    }

    @Test
    public void showsTheTrackInfoOfABundledTrack() {
        chooseTrackInfo(0);
        // showingTrackInfo is the screen's own flag, set once the info dialog is up, so waiting on
        // it covers any background lookup.
        Host.runUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A bright tone to start the day",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void theTrackInfoOfARemoteTrackShowsTheArtistAndYearOfItsTags() {
        // The third entry of the screen's track-files array is the remote track.
        String url = screen.getResources().getStringArray(R.array.Audio358339_track_files)[2];
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        // Robolectric's MediaMetadataRetriever returns these tags only for a data source equal to
        // this one, made from the same url and an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "SoundHelix");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");

        chooseTrackInfo(2);
        Host.runUntil(() -> screen.showingTrackInfo);
        List<String> shown = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("SoundHelix") && shown.contains("2009"));
    }

    @Test
    public void aMissingAssetFailsToPlayAndGivesNoTrackInfo() {
        play(0);
        // Changes the shared playlist item directly, so the next tap targets a file that cannot be
        // opened.
        service.getPlaylist().getItem(1).uri = "missing.wav";

        screen.findViewById(R.id.next).performClick();
        Host.runUntil(() -> shownTitle().equals("Unable to play Evening Tone"));
        // After the failure, the service is expected to be stopped and the title line to carry the
        // error text.
        assertTrue(service.isStopped());

        chooseTrackInfo(1);
        // A fixed settle instead of runUntil, because the expected outcome is that the flag never
        // turns true.
        Host.settle();
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Counts visibility flips of the elapsed-time view over four 500 ms steps of the main clock.
     * Any count above zero means it blinks, and zero means it holds still.
     */
    private int timeVisibilityChangesOverTicks() {
        View time = screen.findViewById(R.id.time_current);
        int changes = 0;
        for (int tick = 0; tick < 4; tick++) {
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            changes += time.getVisibility() == before ? 0 : 1;
        }
        return changes;
    }

    @Test
    public void theTimeStopsBlinkingWhileTheScreenIsStoppedAndBlinksAgainOnReturnWhilePaused() {
        play(0);
        screen.findViewById(R.id.pause).performClick();
        Host.runUntil(() -> service.isPaused());
        assertTrue(timeVisibilityChangesOverTicks() > 0);

        // Calls the lifecycle methods through Instrumentation, so the screen goes through pause
        // and stop while the service stays paused.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        // When stopped, the time must be left visible, not caught mid-blink in its hidden phase.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(0, timeVisibilityChangesOverTicks());

        // Restart, start and resume must start the blink again, because playback is still paused.
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        instrumentation.callActivityOnResume(screen);
        Host.settle();
        assertTrue(timeVisibilityChangesOverTicks() > 0);
    }

    @Test
    public void sharingATrackWithNeitherTitleNorAddressSharesTheAppName() {
        // Blanks both title and address of the first item, so share has nothing from the track to
        // use and falls back to the app's name.
        AudioItem item = service.getPlaylist().getItem(0);
        item.title = "";
        item.uri = "";

        assertTrue(Host.row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Share is the second entry of the long-press menu, after "Track info".
        assertEquals("Share", ((MenuItem) shadowOf(menu).getAdapter().getItem(1)).getTitle().toString());
        shadowOf(menu).clickOnItem(1);

        assertEquals("Listening to Mivorio",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
