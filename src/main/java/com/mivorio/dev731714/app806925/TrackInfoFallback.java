/*
 * Shows the track info dialog with only the item's own title and description and empty artist,
 * album, year and shoutcast fields. Like the null-result path of
 * Audio358317TrackInfoLoadedListener, it first closes the loading dialog and clears the pending
 * lookup fields.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoFallback implements Runnable {

  final Audio358317 activity;
  final AudioItem item;

  TrackInfoFallback(Audio358317 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    // Loading dialog
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.gettingTrackInfo = null;

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;

    activity.showingTrackInfo = true;
    // Track info dialog
    activity.showDialog(2);
  }

}
