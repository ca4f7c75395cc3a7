/*
 * Callback for one item's tag lookup. It closes dialog 3, clears pendingLoader and pendingItem,
 * copies the result into the activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358309TrackInfoLoadedListener implements TrackInfoListener {final Audio358309 activity;
final AudioItem audioItem;
 Audio358309TrackInfoLoadedListener(Audio358309 audio358309, AudioItem audioItem) { activity = audio358309;this.audioItem = audioItem; }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.pendingLoader = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = audioItem.title;
    // With a null trackInfo, artist, album and year become empty strings. Title and description
    // come from the item either way.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;

    // Shown only after the views are populated.
    activity.showDialog(2);
  }
}
