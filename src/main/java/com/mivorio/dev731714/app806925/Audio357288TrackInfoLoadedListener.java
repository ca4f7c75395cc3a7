/*
 * Copies fetched track details for one AudioItem into Audio357288's track fields, then opens
 * dialog 2. The order matters: dialog 3 is removed and infoTask and pendingItem are cleared first.
 * Every track field is written next, and showDialog(2) runs last so it sees only this item's
 * values.
 */
package com.mivorio.dev731714.app806925;

final class Audio357288TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio357288 activity;
  final AudioItem item;

  Audio357288TrackInfoLoadedListener(Audio357288 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    // A null trackInfo leaves artist, album and year empty. trackShoutcast is emptied in both
    // cases.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
