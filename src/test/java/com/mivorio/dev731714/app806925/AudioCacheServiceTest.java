package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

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
    private static final String CACHE = "com.mivorio.dev731714.app806925.AudioCache.";
    private static final String EXTRA = "com.mivorio.dev731714.app806925.extra.";
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsAFileServedOnThisMachineIntoTheCache() throws Exception {
        final byte[] track = "not really audio, but bytes to keep".getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tracks/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/tracks/song.mp3";

        Host.launch();
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> downloaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CACHE + "broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent);
            }
        }, filter);

        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        Host.runUntil(() -> !downloaded.isEmpty());

        assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.get(0).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(Paths.get(path)));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(path, cache.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }
}
