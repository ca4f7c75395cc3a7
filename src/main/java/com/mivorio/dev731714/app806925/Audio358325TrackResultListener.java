/*
 * Returns a StreamStatus for one item to the activity's showTrackInfo. An error with status -3 or
 * -1 stores the given text in lastBadUrl, and other statuses are ignored.
 */
package com.mivorio.dev731714.app806925;

final class Audio358325TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358325 activity;
    final AudioItem item;

    Audio358325TrackResultListener(Audio358325 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String result, int status) {
        if (status == -3 || status == -1) {
            activity.lastBadUrl = result;
        }
    }
}
