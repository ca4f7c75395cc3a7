/*
 * Relays one item's metadata fetch to Audio358362. A result goes to showTrackInfo with the stored
 * item, and an error may leave its message in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358362TrackResultListener implements MetadataFetchTask.ResultListener {

    final Audio358362 audio;

    final AudioItem item;

    Audio358362TrackResultListener(Audio358362 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus info) {
        // The item comes from construction, not from the result.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep their message
        if (status != -3 && status != -1) {
            return;
        }
        audio.lastBadHtml = message;
    }
}
