/*
 * Opens dialog 2 for one item without fetched metadata. It closes dialog 3, drops the current task
 * and pending item, fills title and description from the item, blanks the other fields and resets
 * the scroll to 0.
 */
package com.mivorio.dev731714.app806925;

final class Audio358357ShowTrackInfoRunnable implements Runnable {
	
	private final AudioItem item;
	
	private final Audio358357 activity;
	
	Audio358357ShowTrackInfoRunnable(Audio358357 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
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
};
