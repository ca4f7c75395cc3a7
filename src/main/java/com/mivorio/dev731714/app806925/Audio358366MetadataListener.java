/*
 * Passes the outcome of a metadata fetch for one AudioItem back to Audio358366: a result goes to
 * showTrackInfo, and for error codes -3 or -1 the returned HTML is kept in lastBadHtml. Other
 * error codes are ignored.
 */
package com.mivorio.dev731714.app806925;

final class Audio358366MetadataListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio358366 audio;

    Audio358366MetadataListener(Audio358366 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
            audio.lastBadHtml = html;
    }
}
