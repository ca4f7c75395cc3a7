package com.mivorio.dev731714.app806925;

final class Audio357299TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio357299 activity;
  final AudioItem item;

  Audio357299TrackInfoLoadedListener(Audio357299 paramAudio357299, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357299;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // With no TrackInfo, artist, album and year are blanked rather than left over from the
    // previous track. The shoutcast field is always cleared.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set before showDialog(2) runs.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
