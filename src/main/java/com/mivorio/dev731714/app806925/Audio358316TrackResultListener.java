/*
 * Forwards a metadata fetch result for one item to the owner's showTrackInfo. On error, it stores
 * the returned text in lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev731714.app806925;

final class Audio358316TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358316 owner;
    final AudioItem item;

    Audio358316TrackResultListener(Audio358316 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            // Codes -2, 0 and any other value leave lastBadHtml unchanged.
            case -2:
            case 0:
            default:
                break;
        }
    }
}
