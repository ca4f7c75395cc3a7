package com.mivorio.dev731714.app806925;

final class Audio358335TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio358335 this$0;
  final AudioItem val$a;

  Audio358335TrackInfoLoadedListener(Audio358335 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo metadata)
  {
    // The metadata may be null, in which case artist, album and year fall back to empty strings.
    // The title and description always come from the audio item, and the shoutcast field is always
    // cleared.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$a.title;
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
