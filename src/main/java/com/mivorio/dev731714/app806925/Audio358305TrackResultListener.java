package com.mivorio.dev731714.app806925;

/**
 * Hands a metadata result to the activity. Errors are stored only for some codes.
 */
final class Audio358305TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio358305 this$0;
    final AudioItem val$item;

    Audio358305TrackResultListener(Audio358305 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public void onResult(TrackInfo2 result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = errorMessage;
                break;
            default:
                //ignore
        }
    }
}
