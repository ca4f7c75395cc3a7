/*
 * Fills the activity's track info fields for one item from a fetched TrackInfo and opens dialog 2.
 * Before that, it removes dialog 3 and clears activeTask and pendingItem, so no fetch is left
 * pending.
 */
package com.mivorio.dev731714.app806925;

final class Audio358318TrackInfoLoadedListener
    implements TrackInfoListener
{
    final Audio358318 activity;
    final AudioItem item;

    Audio358318TrackInfoLoadedListener(Audio358318 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.activeTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Without a TrackInfo the dialog still opens, showing only the item's title and
        // description.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
