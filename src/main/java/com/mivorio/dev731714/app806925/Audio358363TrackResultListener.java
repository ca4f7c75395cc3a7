/*
 * Ties one metadata fetch to the item it was made for. A result goes to the screen's showTrackInfo
 * together with that item. An error never opens a dialog and can only update lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358363TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358363 audio;
    final AudioItem item;

    Audio358363TrackResultListener(Audio358363 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned HTML. All other reasons are ignored.
        switch (reason) {
        case -3:
        case -1:
            audio.lastBadHtml = html;
            return;
        default:
            break;
        }
    }
}
