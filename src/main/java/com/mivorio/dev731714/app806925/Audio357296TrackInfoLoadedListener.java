/*
 * Track info listener that fills the activity's artist, album and year from the result, or blanks
 * them when the result is null. It takes the title and description from the item, clears the
 * pending task and item, resets the scroll, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio357296TrackInfoLoadedListener implements TrackInfoListener {
	final Audio357296 audio;
	final AudioItem item;

	Audio357296TrackInfoLoadedListener(Audio357296 foo, AudioItem bar) {
		audio = foo;
		item = bar;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Show track info on screen
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			// Track info not available
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		// Show the track info dialog
		audio.showDialog(2);
	}
}
