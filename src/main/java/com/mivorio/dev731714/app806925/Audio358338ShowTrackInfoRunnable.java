/*
 * Runnable bound to one Audio358338 activity and one item; when run, it clears trackInfoTask and
 * pendingTrackItem, resets the scroll to 0, and sets showingTrackInfo before dialog 2 opens.
 */
package com.mivorio.dev731714.app806925;

/**
 * Fallback that opens dialog 2 with only the item's title and description, and the lookup fields
 * blank.
 */
final class Audio358338ShowTrackInfoRunnable
			implements Runnable {
	final AudioItem audioItem;
	final Audio358338 activity;

	Audio358338ShowTrackInfoRunnable(final Audio358338 audio, final AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		// Empty strings, not null, replace the values an earlier item left.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
