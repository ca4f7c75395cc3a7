/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, the folder
 * and the sound type from extras and builds MediaStore values. copy then streams the bytes from a
 * bundled asset or an HTTP connection into a new MediaStore audio entry in the directory for that
 * type. The new entry's Uri becomes the system default for the type. A local broadcast with
 * CATEGORY_DEFAULT reports the outcome, so a receiver's filter must list that category.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies the track AUDIO_ITEM (an asset under AUDIO_FOLDER, or a remote file) to the shared
 * ringtone, notification or alarm folder, makes it the phone's sound of RINGTONE_TYPE, and replies
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev731714.app806925.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone, and copy puts any type other than alarm or
        // notification in the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply stays ERROR for a null or live track and for any exception on the way; it
        // changes only after the default has been set.
        String reply = PREFIX + "ERROR";
        if (item != null && !item.type.isLive()) {
            try {
                ContentValues values = new ContentValues();
                // The display name is the text after the last slash: "tones/dusk.mp3" gives
                // "dusk.mp3", and a uri with no slash is used whole because lastIndexOf gives -1.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.uri.substring(item.uri.lastIndexOf('/') + 1));
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type, values));
                reply = PREFIX + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Uri copy(AudioItem item, String folder, int type, ContentValues values) throws IOException {
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        HttpURLConnection connection = null;
        InputStream in;
        // Asset paths are relative to the folder when one is given, so folder "Audio1" and uri
        // "a.mp3" open "Audio1/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
            try {
                in = connection.getInputStream();
            } catch (IOException | RuntimeException e) {
                // The connection is disconnected here because the finally block below, which would
                // otherwise do it, is not reached when getInputStream fails.
                connection.disconnect();
                throw e;
            }
        }
        Uri sound;
        // The entry is inserted with RELATIVE_PATH already set, and both streams close whether the
        // copy ends or fails.
        try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sound;
    }
}
