package com.mivorio.dev731714.app806925;

// receives the result of a track metadata fetch
final class MetadataResultCallback implements MetadataFetchTask.ResultListener {

    final Audio357291 activity;
    final AudioItem item;

    MetadataResultCallback(Audio357291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The fetched metadata is passed straight to the activity, together with the item it was
     * requested for.
     */
    @Override
    public final void onResult(StreamStatus metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // keep the url only for error codes -3 and -1
        if (error == -3 || error == -1) {
            activity.lastBadHtml = url;
        }
    }
}
