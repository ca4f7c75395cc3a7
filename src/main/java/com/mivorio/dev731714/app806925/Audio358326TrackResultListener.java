/*
 * Carries a metadata fetch outcome for one item back to its owner. A StreamStatus goes to
 * showTrackInfo, and error text may be stored in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358326TrackResultListener
    implements MetadataFetchTask.ResultListener {
    final Audio358326 owner;
    final AudioItem item;

    Audio358326TrackResultListener(Audio358326 player, AudioItem audioitem) {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        owner.showTrackInfo(item, streamStatus);
    }

    // Keeps the text for the result codes -1 and -3
    @Override
    public final void onError(String s, int i) {
        switch (i) {
            // Any other code leaves lastBadHtml unchanged.
            default:
                break;

            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
        }
    }
}
