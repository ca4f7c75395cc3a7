/*
 * Passes the fetched stream status for the item on to owner.showTrackInfo.
 */
package com.mivorio.dev731714.app806925;

final class Audio357290TrackResultListener implements MetadataFetchTask.ResultListener {
    private final AudioItem item;
    private final Audio357290 owner;
    Audio357290TrackResultListener(final Audio357290 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(final StreamStatus result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned html in owner.lastBadHtml; any other code
        // is ignored, and this method shows nothing in either case.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                return;
        }
    }
}
