/*
 * Runnable for one item of Audio358318. It removes dialog 3, clears activeTask and pendingItem,
 * writes the item's title and description into the track-info fields and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * A fallback that shows dialog 2 with only the item's title and description, and every other field
 * blank.
 */
final class Audio358318ShowTrackInfoRunnable
    implements Runnable
{
    final Audio358318 activity;
    final AudioItem item;

    Audio358318ShowTrackInfoRunnable(Audio358318 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.activeTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset returns to 0, and showingTrackInfo is set before showDialog(2), so
        // both are in place for the new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
