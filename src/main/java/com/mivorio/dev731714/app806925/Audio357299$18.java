package com.mivorio.dev731714.app806925;

final class Audio357299$18
  implements Runnable
{
  final Audio357299 activity;
  final AudioItem item;

  Audio357299$18(Audio357299 paramAudio357299, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357299;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 for the item with blank artist, album, year and comment. Unlike the listener
    // path, access$5500 runs before showingTrackInfo is set.
    this.activity.removeDialog(3);
    Audio357299.access$5300(this.activity);
    Audio357299.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio357299.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
