/*
 * Writes the in-memory audio cache map that AudioCacheService holds under a file name to the app's
 * private file of that name, on the IntentService worker thread. It then reports the result with a
 * local broadcast. onHandleIntent runs in the foreground while it calls save, sends SAVED or
 * ERROR, and then leaves the foreground. The static save and notification methods are also used by
 * AudioCacheUpdater.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and broadcasts
 * SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheUpdater posts under this same notification id, so both services show one
        // shared notification.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // This stays ERROR when no map is registered for the name, in which case nothing is
        // written, or when the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in .SAVED or .ERROR, and the file name goes along as an extra so
        // receivers can tell which file it was.
        Intent broadcast = new Intent("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(filename);
        // The map is written to a sibling .tmp file first, so a write that throws leaves the
        // existing target file untouched.
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.write(out);
        }
        // renameTo reports failure by returning false, so it is turned into an IOException here,
        // and onHandleIntent then broadcasts ERROR.
        if (!temp.renameTo(target)) {
            throw new IOException("Unable to write " + target);
        }
    }

    /** The notification the cache's file services show while they run in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
