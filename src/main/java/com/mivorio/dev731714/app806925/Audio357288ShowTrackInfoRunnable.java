package com.mivorio.dev731714.app806925;

final class Audio357288ShowTrackInfoRunnable
  implements Runnable
{
  final Audio357288 this$0;
  final AudioItem item;

  Audio357288ShowTrackInfoRunnable(Audio357288 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
