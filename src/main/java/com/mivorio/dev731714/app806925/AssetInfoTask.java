/*
 * Reads tags from a bundled track's descriptor with a MediaMetadataRetriever, lets
 * RemoteInfoTask.readTags turn them into a TrackInfo, and hands the result to the listener, null
 * when reading fails.
 */
package com.mivorio.dev731714.app806925;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length bound the track inside the file the asset descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteInfoTask.close(retriever);
            try {
                // Only files[0] is used and it is closed here, so callers must not reuse it.
                files[0].close();
            } catch (IOException e) {
                // the descriptor is released either way
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
