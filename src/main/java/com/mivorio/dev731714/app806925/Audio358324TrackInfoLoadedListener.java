/*
 * Completes a track info fetch for one item. It removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, copies the item's title and description plus the TrackInfo's artist, album and
 * year into the activity, and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358324TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio358324 activity;
  final AudioItem item;

  Audio358324TrackInfoLoadedListener(Audio358324 paramAudio358324, AudioItem paramAudioItem)
  {
    this.activity = paramAudio358324;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With no TrackInfo these three fields are blanked, so values from a previous item do not
      // show.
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
