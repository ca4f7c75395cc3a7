/*
 * Opens dialog 2 on Audio357288 for an item without fetched tags, after removing dialog 3,
 * clearing infoTask and pendingItem, and filling only title and description.
 */
package com.mivorio.dev731714.app806925;

final class Audio357288ShowTrackInfoRunnable
  implements Runnable
{
  final Audio357288 activity;
  final AudioItem item;

  Audio357288ShowTrackInfoRunnable(Audio357288 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // trackInfoScrollY goes back to 0 for each track shown.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
