package com.mivorio.dev731714.app806925;

final class Audio358324ShowTrackInfoRunnable
  implements Runnable
{
  final Audio358324 this$0;
  final AudioItem item;

  Audio358324ShowTrackInfoRunnable(Audio358324 paramAudio358324, AudioItem paramAudioItem)
  {
    this$0 = paramAudio358324;
    item = paramAudioItem;
  }

  /**
   * Shows the same fields as the listener in Audio358324TrackInfoLoadedListener with the track fields blank.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
