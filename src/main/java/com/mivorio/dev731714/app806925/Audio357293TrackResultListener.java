/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio357293, pairing the result
 * with that item.
 */
package com.mivorio.dev731714.app806925;

final class Audio357293TrackResultListener implements MetadataFetchTask.ResultListener
{
    final Audio357293 outer;
    final AudioItem item;
    Audio357293TrackResultListener(final Audio357293 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamStatus info) {
        outer.showTrackInfo(
                item, info);
    }
    @Override
    public final void onError(final String location, final int status) {
        // Codes -3 and -1 share one branch that stores the error text in lastBadHtml. There is no
        // default case, so any other status leaves lastBadHtml as it was.
        switch (status) {
        case -3: // fall through
        case -1:
            outer.lastBadHtml = location;
            break;
        }
    }
}
