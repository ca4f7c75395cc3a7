/*
 * Drives the private setRingtone of Audio358339 by reflection and reads the outcome from local
 * broadcasts sent back by the ringtone service. A receiver registered before each test strips the
 * action prefix and queues RINGTONE_SET or ERROR, and each call waits for one reply and consumes
 * it. External storage is reported mounted before the screen opens.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Audio358339's own setRingtone, which its context menu's sound entries call, and the service's reply. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both replied actions share this prefix; the receiver cuts it off so the tests compare only
     * the bare suffix.
     */
    private static final String PREFIX = "com.mivorio.dev731714.app806925.SetRingtoneService.";

    /**
     * Replies are kept in arrival order; setRingtone removes the oldest, so the loop in the first
     * test sees exactly one reply per call.
     */
    private final List<String> replies = new ArrayList<>();
    private Audio358339 screen;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = (Audio358339) Host.open(Host.launch(), "Audio358339");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent carrying a category the filter lacks would not match, so DEFAULT is added to
        // accept replies that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private String setRingtone(int type) throws Exception {
        // The method is private and takes two ints: the first, 0, names the playlist item that the
        // second test alters, and the second is a RingtoneManager type.
        Method setRingtone = Audio358339.class.getDeclaredMethod("setRingtone", int.class, int.class);
        setRingtone.setAccessible(true);
        setRingtone.invoke(screen, 0, type);
        // The reply arrives asynchronously, so this loops until a broadcast is queued, then
        // returns and removes the first one.
        Host.runUntil(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream source = in) {
            return source.readAllBytes();
        }
    }

    @Test
    public void makesTheAssetTrackTheDefaultSoundOfItsType() throws Exception {
        byte[] morning = read(screen.getAssets().open("Audio358339/morning.wav"));
        // The same asset is set first as the notification sound and then as the alarm; each
        // default URI must resolve to bytes identical to morning.wav.
        for (int type : new int[]{RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals("RINGTONE_SET", setRingtone(type));
            assertArrayEquals(morning, read(screen.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(screen, type))));
        }
    }

    @Test
    public void aMissingAssetRepliesErrorAndLeavesNoFileAndNoRow() throws Exception {
        // Pointing item 0 of the service's playlist at a nonexistent asset forces the failure
        // path.
        Host.service(AudioService.class).getPlaylist().getItem(0).uri = "missing.wav";
        assertEquals("ERROR", setRingtone(RingtoneManager.TYPE_ALARM));
        try (Cursor rows = screen.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
             Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            // Zero media rows and zero regular files anywhere under external storage show that the
            // failed attempt left nothing behind.
            assertEquals(0, rows.getCount());
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
    }
}
