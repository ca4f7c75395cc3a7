/*
 * Runs three checks on one screen. First, a dialog 3 shown while no track waits for info ends in a
 * toast and is removed. Second, play after pause goes on from the paused position. Third, the
 * elapsed-time view stays visible while playing but toggles every half second while paused. Time
 * is moved by idling the main looper for set spans.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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

    @Test
    public void playAfterPauseGoesOnWhereItPaused() {
        Audio358314 screen = (Audio358314) Host.open(Host.launch(), "Audio358314");
        AudioService service = Host.service(AudioService.class);
        Host.row(screen, 0).performClick();
        Host.runUntil(service::isPlaying);
        // After 2000 ms of playing, the position after resuming must be at least 2000 ms, which a
        // restart from zero would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        screen.findViewById(R.id.pause).performClick();
        Host.runUntil(service::isPaused);
        screen.findViewById(R.id.play).performClick();
        Host.runUntil(service::isPlaying);

        assertTrue(service.getPosition() >= 2000);
    }

    @Test
    public void elapsedTimeStaysShownWhilePlayingAndBlinksWhilePaused() {
        Audio358314 screen = (Audio358314) Host.open(Host.launch(), "Audio358314");
        AudioService service = Host.service(AudioService.class);
        View time = screen.findViewById(R.id.time_current);
        Host.row(screen, 0).performClick();
        Host.runUntil(service::isPlaying);
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        screen.findViewById(R.id.pause).performClick();
        Host.runUntil(service::isPaused);
        // One 500 ms tick passes after the pause before counting starts, so each of the next four
        // 500 ms steps must flip the visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int tick = 0; tick < 4; tick++) {
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(before != time.getVisibility());
        }
    }
}
