package com.mivorio.dev731714.app806925;

final class Audio357288TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio357288 this$0;
  final AudioItem item;

  Audio357288TrackInfoLoadedListener(Audio357288 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }

  /**
   * A null trackInfo blanks the artist, album and year, so the previous track's values are not
   * shown. The shoutcast field is always cleared before dialog 2 opens.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
