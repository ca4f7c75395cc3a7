package com.mivorio.dev731714.app806925;

/**
 * Each callback is bound to the single AudioItem it was created for.
 */
final class Audio358304TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358304 activity;
    final AudioItem item;

    Audio358304TrackResultListener(Audio358304 audio358304, AudioItem audioitem) {
        this.activity = audio358304;
        this.item = audioitem;
    }

    @Override
    public final void onResult(StreamStatus trackresult) {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only the messages of codes -3 and -1 are kept
        if (i != -3 && i != -1) {
            return;
        }
        // Other codes leave the previous lastBadHtml in place rather than clearing it.
        activity.lastBadHtml = s;
    }
}
