/*
 * Delivers a metadata fetch outcome for one item back to its owner. A StreamStatus goes to
 * showTrackInfo, and error text is kept in lastBadHtml for a subset of codes.
 */
package com.mivorio.dev731714.app806925;

final class Audio358319TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358319 owner;
    final AudioItem item;

    Audio358319TrackResultListener(Audio358319 item, AudioItem output) {
        owner = item;

        this.item = output;
    }

    @Override
    public final void onResult(StreamStatus result) {
        owner.showTrackInfo(this.item, result);

    }

    @Override
    public final void onError(String errorMessage, int errorcode) {
        //Keep the message only for error codes -3 and -1.
        switch (errorcode) {
            case -3:
            case -1:
                // An earlier stored message is overwritten, so only the latest one remains.
                owner.lastBadHtml = errorMessage;
                break;
        }
    }
}
