/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio357286. A result goes to
 * showTrackInfo together with the item this listener was built with, and an error can only change
 * lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio357286TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio357286 audio;
    final AudioItem item;

    Audio357286TrackResultListener(Audio357286 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        // Passing the stored item along keeps the result tied to the track it was requested for.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code drops it.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
