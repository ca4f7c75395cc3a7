package com.mivorio.dev731714.app806925;

final class Audio358335ShowTrackInfoRunnable
  implements Runnable
{
  final Audio358335 this$0;
  final AudioItem val$a;

  Audio358335ShowTrackInfoRunnable(Audio358335 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  /**
   * This is the same fill-in as the metadata callback with no metadata: title and description come
   * from the item, the other fields are empty, and then dialog 2 is shown.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
