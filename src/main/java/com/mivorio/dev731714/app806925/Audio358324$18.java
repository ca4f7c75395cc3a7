package com.mivorio.dev731714.app806925;

final class Audio358324$18
  implements Runnable
{
  final Audio358324 this$0;
  final AudioItem item;

  Audio358324$18(Audio358324 paramAudio358324, AudioItem paramAudioItem)
  {
    this$0 = paramAudio358324;
    item = paramAudioItem;
  }

  /**
   * Shows the same fields as the listener in Audio358324$17 with the track fields blank, but
   * access$5500 runs here before the fields are set.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio358324.access$5300(this$0);
    Audio358324.access$5500(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio358324.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
