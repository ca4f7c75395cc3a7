/*
 * Opens dialog 2 on Audio358335 showing only the item's title and description, after removing
 * dialog 3 and clearing infoTask and pendingItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358335ShowTrackInfoRunnable
  implements Runnable
{
  final Audio358335 activity;
  final AudioItem item;

  Audio358335ShowTrackInfoRunnable(Audio358335 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Resets trackInfoScrollY so an offset from an earlier showing is not reused.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
