/*
 * Exercises Audio358339_PlaylistManager through its started-service actions and the local
 * broadcasts it sends back. Before each test the screen is opened, a receiver queues the four
 * reply actions, and the service's playlist is saved to a file. The manager's current playlist is
 * then cleared, so a later load can only come from that file. The tests load the file fresh or
 * after ageing it, and expand a playlist after a cancel or from a list with a bad entry. Each
 * checks the reply action, its STATUS extra and the stored status.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The reference screen's playlist manager, saving and loading the screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio358339PlaylistManagerTest {
    private static final String PREFIX = Audio358339_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";
    private static final String FILE = "Audio358339_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 86400000L;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void saveTheScreensPlaylist() {
        Host.open(Host.launch(), "Audio358339");
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // This is listed so that replies carrying CATEGORY_DEFAULT match, since a filter must hold
        // every category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Audio358339_PlaylistManager.setCurrentPlaylist(Host.service(AudioService.class).getPlaylist());
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio358339_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        awaitBroadcast("PLAYLIST_SAVED");
        // Cleared so that the load tests see only a playlist read back from the file.
        Audio358339_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent awaitBroadcast(String name) {
        // Replies are taken oldest first and each must be the named one, so an unexpected or
        // out-of-order reply fails the test.
        Host.runUntil(() -> !broadcasts.isEmpty());
        Intent received = broadcasts.remove(0);
        assertEquals(PREFIX + "broadcast." + name, received.getAction());
        return received;
    }

    private void load() {
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio358339_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
    }

    @Test
    public void loadsTheSavedPlaylistWhileItIsYoungerThanTheMaxAge() {
        load();
        Intent loaded = awaitBroadcast("PLAYLIST_LOADED");
        Playlist playlist = Audio358339_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio358339/playlist_806925_731714_358339", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, playlist.size());
        assertEquals("Evening Tone", playlist.getItem(1).title);
        assertEquals("Audio358339", playlist.folder);
        assertEquals(PlaylistStatus.FRESH, Audio358339_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndNotLoaded() throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating savedAt by two days puts the file past the one-day maximum age, so the
        // manager must report it STALE instead of loading it.
        saved.put("savedAt", System.currentTimeMillis() - 2 * ONE_DAY);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        load();
        Intent notLoaded = awaitBroadcast("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expand() {
        Audio358339_PlaylistManager.setCurrentPlaylist(Host.service(AudioService.class).getPlaylist());
        return new Intent(PREFIX + "action.EXPAND", null, app, Audio358339_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio357286_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio357286_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio357286_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio357286_track_types);
    }

    @Test
    public void anExpansionAfterACancelReportsOneCancelledError() {
        // The cancel is started before the expansion, which is then expected to end cancelled with
        // exactly one ERROR reply.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio358339_PlaylistManager.class));
        app.startService(expand());
        Intent error = awaitBroadcast("ERROR");
        Host.settle();

        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // After settling the queue must be empty, which shows that no second reply followed the
        // ERROR.
        assertEquals(0, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio358339_PlaylistManager.getStatus(app));
    }

    @Test
    public void aListEntryThatIsNoAddressEndsTheExpansionWithAnError() {
        // The served list's one entry is a bare name with a space, not an address, and it must end
        // the expansion with ERROR_EXPANDING.
        Host.serve("/Audio357286/tracks.m3u", "#EXTM3U\n#EXTINF:5,Echo One\necho one.mp3\n");
        app.startService(expand());
        Intent error = awaitBroadcast("ERROR");

        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio358339_PlaylistManager.getStatus(app));
    }
}
