/*
 * Applies fetched track details for one AudioItem to the Audio357287 activity and opens its
 * track-info dialog. Dialog 3 is removed and trackInfoTask and pendingTrackItem are cleared before
 * any field is written. showDialog(2) runs only after title, artist, album, year, Shoutcast,
 * description and scroll position have all been set.
 */
package com.mivorio.dev731714.app806925;

final class Audio357287TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio357287 activity;
  final AudioItem item;

  Audio357287TrackInfoLoadedListener(Audio357287 paramAudio357287, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357287;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    // Once these two are null, the activity no longer holds a reference to the lookup that has
    // just finished.
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so nothing from an earlier track
    // remains. The Shoutcast field is always blank.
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
    // The scroll offset is reset so no position from a previous track carries over.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
