package com.mivorio.dev731714.app806925;

final class Audio358324TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio358324 this$0;
  final AudioItem item;

  Audio358324TrackInfoLoadedListener(Audio358324 paramAudio358324, AudioItem paramAudioItem)
  {
    this$0 = paramAudio358324;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and description always come from item. Artist, album and year are blank when no track
    // info arrived, and the shoutcast field is always blank.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
