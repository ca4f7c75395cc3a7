/*
 * Fallback for Audio357299 that opens dialog 2 from the AudioItem alone, without fetched track
 * info.
 */
package com.mivorio.dev731714.app806925;

final class Audio357299ShowTrackInfoRunnable
  implements Runnable
{
  final Audio357299 activity;
  final AudioItem item;

  Audio357299ShowTrackInfoRunnable(Audio357299 paramAudio357299, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357299;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 for the item with blank artist, album, year and shoutcast field.
    this.activity.removeDialog(3);
    // Clearing infoTask and pendingItem leaves no request recorded for this item on the activity.
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The stored scroll offset is reset to 0 for each item shown.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
