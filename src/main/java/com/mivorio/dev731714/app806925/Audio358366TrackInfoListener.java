/*
 * Handles the result of a track-info lookup for one item. It removes dialog 3 and clears the
 * pending task and item on Audio358366. It then fills the artist, album and year fields from the
 * result, or with empty strings when the result is null. The title and description come from the
 * item, the shoutcast field is always cleared, and finally dialog 2 opens.
 */
package com.mivorio.dev731714.app806925;

final class Audio358366TrackInfoListener
implements TrackInfoListener
{
    final AudioItem item;
    final Audio358366 audio;

    Audio358366TrackInfoListener(Audio358366 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing just the item's own title and description.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are assigned before the scroll position resets and dialog 2 opens, so the
        // dialog shows this item from its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
