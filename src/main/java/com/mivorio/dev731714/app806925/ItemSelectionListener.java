/*
 * Receives a MetadataFetchTask result for one item: on success it passes the StreamStatus with
 * that item to showTrackInfo, and on error it may record the failing url in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class ItemSelectionListener implements MetadataFetchTask.ResultListener {
    final Audio358314 outer;
    final AudioItem item;

    ItemSelectionListener(Audio358314 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int result) {
        // Only results -3 and -1 store the url in lastBadHtml. Any other result is ignored.
        switch(result) {
            case -3:
            case -1: {
                outer.lastBadHtml = url;
                break;
            }
        }
    }
}
