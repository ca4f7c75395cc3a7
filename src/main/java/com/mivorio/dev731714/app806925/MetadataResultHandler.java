/*
 * Routes the outcome of a metadata fetch for one item back to the activity. A result goes to
 * showTrackInfoRequest with the same item. An error only stores the returned text in lastBadHtml
 * for codes -3 and -1; any other code changes nothing.
 */
package com.mivorio.dev731714.app806925;

final class MetadataResultHandler implements MetadataFetchTask.ResultListener {

    final Audio357295 activity;
    final AudioItem item;

    MetadataResultHandler(Audio357295 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        activity.showTrackInfoRequest(item, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // only these status codes keep the returned text
        switch (statusCode) {
            // Both codes store html the same way, replacing any earlier value.
            case -3: {
                activity.lastBadHtml = html;
                break;
            }
            case -1: {
                activity.lastBadHtml = html;
                break;
            }
            default: {
                break;
            }
        }
    }
}
