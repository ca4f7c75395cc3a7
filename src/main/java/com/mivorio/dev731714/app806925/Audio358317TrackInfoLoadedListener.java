/*
 * Handles a finished track info lookup for one AudioItem. It closes the loading dialog and clears
 * the activity's lookup fields. It then copies the item's title and description and the result's
 * artist, album and year into the activity, and opens the track info dialog. A null result sets
 * those three fields to empty strings, so values from an earlier track are not shown.
 */
package com.mivorio.dev731714.app806925;

// Callback that fills in the track info fields and shows the track info dialog

final class Audio358317TrackInfoLoadedListener implements TrackInfoListener {

  final Audio358317 activity;
  final AudioItem item;

  Audio358317TrackInfoLoadedListener(Audio358317 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo result) {

    // Loading dialog
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.gettingTrackInfo = null;

    activity.trackInfoTitle = item.title;

    if(null != result) {
      activity.trackInfoArtist = result.artist;
      activity.trackInfoAlbum = result.album;
      activity.trackInfoYear = result.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";

    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;

    activity.showingTrackInfo = true;
    // Track info dialog
    activity.showDialog(2);
  }

}
