/*
 * Records, on the IntentService worker thread, that one track finished downloading, and writes
 * that into a cache file. It starts from the map AudioCacheService has registered under the file
 * name. Failing that it reads the file, and it starts from an empty map when the file does not
 * exist yet. It adds the track's file name, turns autosave on, sets the DOWNLOADED state and
 * writes the map back with AudioCacheSaver.save. It then broadcasts SAVED or ERROR.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that the track KEY was downloaded
 * to PATH, and broadcasts SAVED (or ERROR) with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev731714.app806925.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev731714.app806925.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev731714.app806925.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        String result = "ERROR";
        // Any other action skips the update and broadcasts ERROR.
        if ("com.mivorio.dev731714.app806925.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = read(filename);
                }
                // Only the last segment of PATH is stored, e.g. /x/cache/a1.mp3 gives a1.mp3. A
                // null PATH makes new File throw NullPointerException, which the RuntimeException
                // catch turns into ERROR.
                map.add(key, new File(path).getName());
                map.setAutosave(key, true);
                map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast copies every extra of the request, including file name, key and path, so a
        // receiver can match it to the request it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * A missing file is the first-use case and gives an empty map. Other read errors propagate and
     * end as an ERROR broadcast.
     */
    private AudioCacheMap read(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
    }
}
