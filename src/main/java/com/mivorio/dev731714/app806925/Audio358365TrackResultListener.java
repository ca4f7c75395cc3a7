/*
 * Relays one item's metadata fetch to Audio358365. A result goes to showTrackInfo, and only error
 * codes -3 and -1 keep the text in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class  Audio358365TrackResultListener
        implements MetadataFetchTask.ResultListener
{
    final Audio358365 activity;
    final AudioItem item;

    Audio358365TrackResultListener(Audio358365 audio358365, AudioItem audioitem)
    {
        this.activity = audio358365;
        this.item = audioitem;


    }

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        activity.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any code other than -3 or -1 matches no case and changes nothing.
        switch (i) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
        }
    }
}
