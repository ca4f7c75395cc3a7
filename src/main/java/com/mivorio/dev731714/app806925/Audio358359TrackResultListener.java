/*
 * Passes a metadata result, paired with the item kept at construction, on to the activity; errors
 * are mostly ignored.
 */
package com.mivorio.dev731714.app806925;

/**
 * Listens for metadata results and passes them to the
 * {@link Audio358359#showStreamTrackInfo(AudioItem, StreamStatus)} method.
 */
final class Audio358359TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358359 c;
    final AudioItem selectedItem;

    Audio358359TrackResultListener(Audio358359 activity, AudioItem item) {
        c = activity;
        selectedItem = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        c.showStreamTrackInfo(selectedItem, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 fall out of the switch and store the error text in lastBadHtml; any
        // other code returns without recording it.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
        }

        c.lastBadHtml = s;
    }
}
