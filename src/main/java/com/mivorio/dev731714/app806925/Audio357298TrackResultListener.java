/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio357298. A result goes to
 * showTrackInfo with that item, and an error may be stored in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio357298TrackResultListener
        implements MetadataFetchTask.ResultListener {
    Audio357298TrackResultListener(Audio357298 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Keep the response text only for the codes -1 and -3
        if ((code == -1) || (code == -3)) {
            // For any other code this assignment is skipped, so lastBadHtml keeps its earlier
            // value instead of being cleared.
            this.outer.lastBadHtml = html;
        }
    }

    final Audio357298 outer;
    final AudioItem item;
}
