/*
 * Opens dialog 2 for one item on Audio358365 with no fetched tags. It closes dialog 3, clears
 * currentTask and pendingItem, and keeps only the item's title and description.
 */
package com.mivorio.dev731714.app806925;

final class  Audio358365ShowTrackInfoRunnable
        implements Runnable
{
    final Audio358365 activity;
    final AudioItem item;

    Audio358365ShowTrackInfoRunnable(Audio358365 audio358365, AudioItem audioitem)
    {
        this.activity = audio358365;
        this.item = audioitem;


    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // The blanked fields stop a previous track's artist, album, year or shoutcast text from
        // showing.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
