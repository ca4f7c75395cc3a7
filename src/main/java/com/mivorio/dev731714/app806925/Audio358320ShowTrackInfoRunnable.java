/*
 * Opens dialog 2 for one item using only its own title and description, after removing dialog 3
 * and clearing the pending task and item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358320ShowTrackInfoRunnable implements Runnable {
	final Audio358320 activity;
	final AudioItem item;

	Audio358320ShowTrackInfoRunnable(Audio358320 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// The artist, album, year and shoutcast fields are set to blank, so no values from an
		// earlier item remain.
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
