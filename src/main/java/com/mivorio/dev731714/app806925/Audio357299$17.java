package com.mivorio.dev731714.app806925;

final class Audio357299$17 implements TrackInfoListener
{
  final Audio357299 activity;
  final AudioItem item;

  Audio357299$17(Audio357299 paramAudio357299, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357299;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio357299.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // With no TrackInfo, artist, album and year are blanked rather than left over from the
    // previous track. The comment is always cleared.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio357299.access$5100(this.activity);
    // Set before access$5500 and showDialog(2) run.
    this.activity.showingTrackInfo = true;
    Audio357299.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
