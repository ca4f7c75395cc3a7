/*
 * Runs each request on the IntentService worker thread. It opens the named file from app-private
 * storage, parses it with AudioCacheMap.read and registers the map with AudioCacheService. It then
 * sends a local broadcast whose action ends in the result word.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME, registers the map it holds under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev731714.app806925.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        // Try-with-resources closes the stream on every path. FileNotFoundException is caught
        // before IOException because it is a subclass. A file that cannot be read or parsed
        // becomes ERROR, and nothing is registered for it.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.register(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is passed back unchanged, false when the request lacked it, so the receiver
        // knows what was asked.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
