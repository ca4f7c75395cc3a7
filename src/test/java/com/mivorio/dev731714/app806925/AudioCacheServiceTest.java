/*
 * Tests AudioCacheService against a small HTTP server started on localhost for each test. Requests
 * go in as started-service intents and results come back as local broadcasts. Each test starts the
 * server, launches the app through Host, registers broadcast listeners, sends a download intent
 * and waits with Host.runUntil for the matching broadcast. Host.launch replaces the
 * LocalBroadcastManager, so listeners must be registered after it, as every test here does.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's actions and the broadcasts it sends.
     */
    private static final String CACHE = "com.mivorio.dev731714.app806925.AudioCache.";
    /**
     * Prefix of the intent extras read and written here.
     */
    private static final String EXTRA = "com.mivorio.dev731714.app806925.extra.";
    /**
     * Any bytes work, because the served content type, not the body, decides whether the download
     * is accepted.
     */
    private final byte[] track = bytes("not really audio, but bytes to keep");
    private HttpServer server;

    /**
     * Every test calls serve, so server is set when this runs.
     */
    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsAFileServedOnThisMachineIntoTheCache() throws Exception {
        String url = serve("audio/mpeg", track);

        Host.launch();
        List<Intent> downloaded = listen("broadcast.DOWNLOADED");
        download(url);
        Host.runUntil(() -> !downloaded.isEmpty());

        // The DOWNLOADED broadcast carries both the source url and the local path, and the path
        // must hold exactly the served bytes.
        assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.get(0).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(Paths.get(path)));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(path, cache.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void askingAgainForACachedTrackLeavesNoDownloadNotification() throws Exception {
        String url = serve("audio/mpeg", track);
        Host.launch();
        List<Intent> downloaded = listen("broadcast.DOWNLOADED");
        download(url);
        Host.runUntil(() -> !downloaded.isEmpty());

        // Registered only after the first download has finished, so it sees only the second
        // request's answer.
        List<Intent> cached = listen("broadcast.ALREADY_IN_CACHE");
        download(url);
        Host.runUntil(() -> !cached.isEmpty());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A request already in the cache must leave no download notification posted and the
        // service out of the foreground.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void prefetchingAnOldCacheThatKeepsNoFileForATrackKeepsTheDownloadedOne() throws Exception {
        String url = serve("audio/mpeg", track);
        Host.launch();
        List<Intent> downloaded = listen("broadcast.DOWNLOADED");
        download(url);
        Host.runUntil(() -> !downloaded.isEmpty());
        String path = downloaded.get(0).getStringExtra(EXTRA + "TO_PATH");

        Application app = RuntimeEnvironment.getApplication();
        // Writes an older cache file whose entry for the same url names another file and an ERROR
        // state. Prefetching it must not remove the file the real download produced.
        try (OutputStream out = app.openFileOutput("old_screen_cache.dat", Context.MODE_PRIVATE)) {
            out.write(bytes("[{\"key\":\"" + url + "\",\"fileName\":\"elsewhere.mp3\","
                    + "\"state\":\"ERROR\",\"pinned\":false,\"progress\":0}]"));
        }
        List<Intent> loaded = listen("broadcast.LOADED");
        Host.service(AudioCacheService.class).prefetch("old_screen_cache.dat");
        Host.runUntil(() -> !loaded.isEmpty());
        // LOADED may come before any cleanup, so the app gets extra time before the file is
        // checked.
        Host.settle();

        assertArrayEquals(track, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void aRefusedDownloadReportsTheDownloadersMessage() throws Exception {
        // Served as text/html, which the downloader refuses.
        String url = serve("text/html", bytes("<html>not a track</html>"));
        Host.launch();
        List<Intent> errors = listen("broadcast.ERROR");
        download(url);
        Host.runUntil(() -> !errors.isEmpty());

        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // No FILE extra is expected on a refused download.
        assertNull(errors.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void cancellingATracksDownloadOnItsScreenAsksTheDownloaderToStop() throws Exception {
        // Serves only so that the @After has a server to stop; the returned url is not used.
        serve("audio/mpeg", track);
        Activity screen = Host.open(Host.launch(), "Audio358325");
        Application app = RuntimeEnvironment.getApplication();
        // Builds menu items by hand on a PopupMenu's Menu so onContextItemSelected can be called
        // directly on row 1's screen.
        Menu menu = new PopupMenu(screen, Host.row(screen, 1)).getMenu();
        screen.onContextItemSelected(menu.add(12, 1, 0, "Cache"));
        // Only the main looper is idled and no started services are delivered, so the download
        // intent the screen queued is still there to peek at.
        Host.idle();
        Intent queued = shadowOf(app).peekNextStartedService();
        screen.onContextItemSelected(menu.add(13, 1, 0, "Cancel"));

        // The cancel is the last started service, and it must name the same url as the queued
        // download.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent last = started.get(started.size() - 1);
        assertEquals("com.mivorio.dev731714.app806925.FileDownloader.action.CANCEL", last.getAction());
        assertEquals(queued.getStringExtra(EXTRA + "FROM_URI"), last.getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Port 0 lets the system pick a free port. The one context answers every request with status
     * 200, the given content type and the body length.
     */
    private String serve(String type, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tracks/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/tracks/song.mp3";
    }

    /**
     * Receivers are never unregistered; the fresh LocalBroadcastManager from the next launch
     * leaves them unused. The returned list fills as broadcasts reach the main looper.
     */
    private static List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CACHE + action);
        // The filter also requires CATEGORY_DEFAULT, so intents are matched with that category as
        // well as the action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Only queues the intent; Host.runUntil later hands it to the service.
     */
    private static void download(String url) {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
