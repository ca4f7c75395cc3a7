package com.mivorio.dev731714.app806925;

/**
 * Listener bound to one item, so fetched metadata is shown for the item it was requested for.
 */
final class Audio358339TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358339 owner;
    final AudioItem item;

    Audio358339TrackResultListener(Audio358339 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    /**
     * Implement MetadataFetchTask.ResultListener callback to display the fetched metadata.
     * 
     * @param metadata
     *            The fetched metadata.
     * 
     */
    @Override
    public final void onResult(StreamStatus metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Implement MetadataFetchTask.ResultListener callback to keep the raw html of a failed fetch.
     * 
     * @param html
     *            The raw html (or other data) which was received.
     * @param responseCode
     *            The response code; the html is kept only for -3 and -1.
     */
    @Override
    public final void onError(String html, int responseCode) {
        // Only these two codes keep the received data. Any other code leaves lastBadHtml
        // unchanged.
        if ((responseCode == -3)
                || (responseCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
