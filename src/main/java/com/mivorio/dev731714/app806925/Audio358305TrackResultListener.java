/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio358305. Results go to
 * showTrackInfo, and errors may be kept in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358305TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358305 activity;
    final AudioItem item;

    Audio358305TrackResultListener(Audio358305 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(StreamStatus result) {
        // The item stored at construction is passed along with the result, so the two stay paired.
        activity.showTrackInfo(item, result);
    }

    @Override
    public void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = errorMessage;
                break;
            // This branch does nothing, so lastBadHtml keeps its earlier value rather than being
            // cleared.
            default:
                //ignore
        }
    }
}
