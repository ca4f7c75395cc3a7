package com.mivorio.dev731714.app806925;

final class Audio357287$18
  implements Runnable
{
  final Audio357287 activity;
  final AudioItem item;

  Audio357287$18(Audio357287 paramAudio357287, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357287;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as the listener given null track info. Here access$5500 runs before the fields
    // are filled rather than after.
    this.activity.removeDialog(3);
    Audio357287.access$5300(this.activity);
    Audio357287.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoUrl = this.item.url;
    Audio357287.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
