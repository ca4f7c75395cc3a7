/*
 * Sends the outcome of one item's metadata fetch back to Audio358321. A StreamStatus result goes
 * to showTrackInfo together with the item the listener was built for, and some error texts are
 * stored in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358321TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358321 activity;
    final AudioItem item;

    Audio358321TrackResultListener(Audio358321 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text. Other codes are ignored.
        switch (code) {
            // Code -3 falls through to the same store as -1.
            case -3:
            case -1:
                activity.lastBadHtml = error;
                break;
        }
    }
}
