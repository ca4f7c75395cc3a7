/*
 * When run, it removes dialog 3 and clears the activity's pendingLoader and pendingItem. It then
 * writes the item's fields into the track-info state and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows the item's own title and description with the other fields empty.
 */
final class Audio358309ShowTrackInfoRunnable implements Runnable {final Audio358309 activity;
final AudioItem audioItem;
Audio358309ShowTrackInfoRunnable(Audio358309 audio358309, AudioItem audioItem) { activity = audio358309; this.audioItem = audioItem; }
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.pendingLoader = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // The stored scroll offset returns to 0 for the new item, and showingTrackInfo is already true
    // when showDialog(2) runs.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
