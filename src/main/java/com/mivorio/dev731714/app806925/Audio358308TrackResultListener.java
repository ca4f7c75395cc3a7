package com.mivorio.dev731714.app806925;

/** Callback for the metadata lookup of an audio item.
 *
 */
final class Audio358308TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358308 activity;
    final AudioItem item;

    /**
     * Results for the given item are handed to the owning Audio358308.
     */
    Audio358308TrackResultListener(Audio358308 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        this.activity.showDialog(item, result);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only codes -3 and -1 keep the message
        if (code == -3 || code == -1)
        {
            // Any other error code is ignored, and lastBadHtml keeps its previous value.
            this.activity.lastBadHtml = errorMessage;
        }
    }
}
