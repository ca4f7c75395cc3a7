/*
 * Passes a StreamStatus for one item to the activity's showTrackInfo. Errors with code -3 or -1
 * keep their text in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev731714.app806925;

final class Audio358318TrackResultListener implements MetadataFetchTask.ResultListener
{
    final Audio358318 activity;
    final AudioItem item;

    Audio358318TrackResultListener(Audio358318 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        activity.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
