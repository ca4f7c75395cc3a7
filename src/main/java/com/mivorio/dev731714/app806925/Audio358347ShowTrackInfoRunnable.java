/*
 * Opens dialog 2 on Audio358347 for one AudioItem with only its title and description, after
 * removing dialog 3 and clearing pendingTask and pendingTrackItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358347ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio358347 activity;

	Audio358347ShowTrackInfoRunnable(Audio358347 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
	    activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrackItem = null;
	    activity.trackInfoTitle = item.title;
	    // The other fields are set to empty strings so none of an earlier track's values show.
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
