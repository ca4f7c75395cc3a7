/*
 * Runnable tied to an Audio358333 screen and one AudioItem, whose run removes dialog 3, clears
 * trackInfoTask and gettingTrackInfoItem, refills the track info fields and shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358333ShowTrackInfoRunnable implements Runnable {
	final Audio358333 activity;
	final AudioItem item;

	Audio358333ShowTrackInfoRunnable(Audio358333 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows only the item's title and description, with the other fields blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset and the showing flag are set last, just before showDialog(2).
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
