/*
 * Passes the metadata fetch outcome for one AudioItem to Audio358337: a result goes to
 * showTrackInfo, and some errors go to lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358337TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358337 activity;
    final AudioItem item;

    Audio358337TrackResultListener(final Audio358337 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamStatus trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only -3 and -1 match a case; any other code leaves the switch and keeps lastBadHtml as
        // it was.
        switch (n) {
            case -3: 
            case -1: {
                this.activity.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
