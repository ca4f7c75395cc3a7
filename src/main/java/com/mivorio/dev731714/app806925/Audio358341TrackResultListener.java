package com.mivorio.dev731714.app806925;

/**
 * Callback for metadata tasks
 */
final class Audio358341TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358341 owner;
    final AudioItem item;

    Audio358341TrackResultListener(Audio358341 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Shows the track info found for the item.
     */
    @Override
    public final void onResult(final StreamStatus shoutInfo) {
        owner.showTrackInfo(item, shoutInfo);
    }

    /**
     * Remembers the URL for the return codes -3 and -1; other codes are ignored.
     */
    @Override
    public final void onError(String icyUrl, int returnCode) {
        // Only the codes -3 and -1 overwrite lastBadHtml. Any other code leaves its previous value
        // in place.
        switch(returnCode) {
        case -3:
        case -1:
            owner.lastBadHtml = icyUrl;
            break;
        }
    }
}
