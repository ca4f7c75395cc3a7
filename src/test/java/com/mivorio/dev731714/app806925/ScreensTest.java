/*
 * Walks every launcher entry whose class name contains ".Audio", opens it, taps its first row and
 * waits until the shared AudioService plays a track with that row's title. It then checks that the
 * screen's track title view shows the same text; other entries, such as Html98396, are skipped.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void everyAudioScreenOpensFromTheLauncherAndPlaysItsFirstTrack() {
        Activity000 launcher = Host.launch();
        AudioService service = Host.service(AudioService.class);
        for (String screenClass : launcher.getParentClassNamesArray()) {
            if (!screenClass.contains(".Audio")) {
                continue;
            }
            Activity screen = Host.open(launcher, screenClass);
            String first = Host.texts(Host.row(screen, 0)).get(0);
            Host.row(screen, 0).performClick();
            Host.runUntil(() -> service.isPlaying() && first.equals(service.getCurrentItem().title));
            // The class name is the assertion message, so a failure names the screen that broke.
            assertEquals(screenClass, first,
                    ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        }
    }
}
