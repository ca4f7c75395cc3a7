package com.mivorio.dev731714.app806925;

final class Audio358335$17
  implements TrackMetadataListener
{
  final Audio358335 this$0;
  final AudioItem val$a;

  Audio358335$17(Audio358335 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata metadata)
  {
    // The metadata may be null, in which case artist, album and year fall back to empty strings.
    // The title and description always come from the audio item, and the shoutcast field is always
    // cleared.
    this$0.removeDialog(3);
    Audio358335.access$5300(this$0);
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
    Audio358335.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio358335.access$5500(this$0);
    this$0.showDialog(2);
  }
}
