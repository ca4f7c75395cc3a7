/*
 * Ends a track-info request on Audio358340 without fetched details: closes dialog 3, clears the
 * pending task and item, fills title and description from the item with the other fields empty,
 * then shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio358340 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio358340 audio1, final AudioItem item1) {
		audio = audio1;
		item = item1;
	}

	@Override public final void run() {
		audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingTrackItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // Reset so the newly opened dialog starts at the top rather than at an earlier track's
      // scroll position.
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
	}
}
