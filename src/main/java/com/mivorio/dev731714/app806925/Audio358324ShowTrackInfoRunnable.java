/*
 * Holds an Audio358324 and one item so that run can open dialog 2 for that item without any
 * looked-up tags.
 */
package com.mivorio.dev731714.app806925;

final class Audio358324ShowTrackInfoRunnable
  implements Runnable
{
  final Audio358324 activity;
  final AudioItem item;

  Audio358324ShowTrackInfoRunnable(Audio358324 paramAudio358324, AudioItem paramAudioItem)
  {
    this.activity = paramAudio358324;
    item = paramAudioItem;
  }

  /**
   * Shows the same fields as the listener in Audio358324TrackInfoLoadedListener with the track fields blank.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is removed and the pending task and item are cleared first; showingTrackInfo is set
    // just before dialog 2 opens.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
