/*
 * Receives fetched tags for one item on Audio358365 and shows them in dialog 2. Dialog 3 is closed
 * and currentTask and pendingItem are cleared first.
 */
package com.mivorio.dev731714.app806925;

final class  Audio358365TrackInfoLoadedListener
        implements TrackInfoListener
{
    final Audio358365 activity;
    final AudioItem item;

    Audio358365TrackInfoLoadedListener(Audio358365 audio358365, AudioItem audioitem)
    {
        this.activity = audio358365;
        this.item = audioitem;


    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Every field is refilled, so no value from an earlier track remains.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo gives empty artist, album and year. Title and description always come
        // from the item, and the shoutcast field is always blank.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position restarts at zero for each track shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
