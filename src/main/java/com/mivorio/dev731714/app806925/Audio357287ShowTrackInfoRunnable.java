/*
 * Opens dialog 2 on Audio357287 for an item with no fetched tags: title and description come from
 * the item, every other track field is blank.
 */
package com.mivorio.dev731714.app806925;

final class Audio357287ShowTrackInfoRunnable
  implements Runnable
{
  final Audio357287 activity;
  final AudioItem item;

  Audio357287ShowTrackInfoRunnable(Audio357287 paramAudio357287, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357287;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as the listener given null track info.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // The flag is set only after every field is filled, then dialog 2 opens.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
