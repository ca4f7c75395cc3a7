/*
 * Handles a tag lookup for one item. It removes dialog 3, clears the pending lookup, refills every
 * track-info field on the Audio358340 screen and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358340TrackInfoDialogListener implements TrackInfoListener {
	final Audio358340 audio;
	final AudioItem item;

	Audio358340TrackInfoDialogListener(final Audio358340 audio1, final AudioItem item1) {
		audio = audio1;
		item = item1;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
        // Both pending references are reset before the dialog is shown.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
      if (trackInfo != null) {
      	audio.trackInfoArtist = trackInfo.artist;
          audio.trackInfoAlbum = trackInfo.album;
          audio.trackInfoYear = trackInfo.year;
      }
      else {
      	// A null result stores empty strings rather than null, so the dialog still opens.
      	audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
      }
      // The shoutcast field is blanked on both paths.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
}
