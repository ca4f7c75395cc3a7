/*
 * Passes a StreamStatus for one item to the activity's showStreamInfo. On error, only codes -3 and
 * -1 store the text in lastBadHtml, and other codes return early.
 */
package com.mivorio.dev731714.app806925;

final class Audio358327TrackResultListener implements MetadataFetchTask.ResultListener{

    final Audio358327 audio;
    final AudioItem item;

    Audio358327TrackResultListener(Audio358327 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        audio.showStreamInfo(item, streamStatus);
    }

    @Override
    public final void onError(String str, int i) {
        if (!(i == -3 || i == -1)) {
            return;
        }
        audio.lastBadHtml = str;
    }
}
