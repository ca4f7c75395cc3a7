/*
 * Fills the Audio358335 track-info fields from one AudioItem and the TrackInfo lookup result, then
 * shows dialog 2. Before that, dialog 3 is removed and infoTask and pendingItem are cleared.
 */
package com.mivorio.dev731714.app806925;

final class Audio358335TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio358335 activity;
  final AudioItem item;

  Audio358335TrackInfoLoadedListener(Audio358335 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo metadata)
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // Null metadata sets artist, album and year to empty strings; title and description come from
    // the item either way.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
