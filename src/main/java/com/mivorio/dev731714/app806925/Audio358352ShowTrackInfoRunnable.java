/*
 * Opens dialog 2 for one item on Audio358352 with no fetched tags. It closes dialog 3, clears the
 * pending task and item, takes title and description from the item and blanks every other field.
 */
package com.mivorio.dev731714.app806925;

final class Audio358352ShowTrackInfoRunnable implements Runnable {

	final Audio358352 activity;
	
	final AudioItem item;
	
	Audio358352ShowTrackInfoRunnable(final  Audio358352 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll position is reset so the dialog starts at the top, not where an earlier track
		// left it.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
