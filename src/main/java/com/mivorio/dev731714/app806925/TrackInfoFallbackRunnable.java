/*
 * Runnable that opens dialog 2 with only the item's title and description. It blanks artist,
 * album, year and shoutcast, and clears the pending task and item, the same way the loaded
 * listener handles a null result.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio357296 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio357296 foo, AudioItem bar) {
		audio = foo;
		item = bar;
	}

	@Override
	public final void run() {
		// Show partial info (title and description only)
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		// Show the result dialog
		audio.showDialog(2);
	}
}
