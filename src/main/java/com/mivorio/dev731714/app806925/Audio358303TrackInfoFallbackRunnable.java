/*
 * Runnable for Audio358303 that closes dialog 3 and opens dialog 2 from the AudioItem alone,
 * clearing the pending request first.
 */
package com.mivorio.dev731714.app806925;

final class Audio358303TrackInfoFallbackRunnable implements Runnable {
	private final Audio358303 owner;
	private final AudioItem item;

	public Audio358303TrackInfoFallbackRunnable(Audio358303 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);	

		// Shows the same dialog with only the item's title and description.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, not null.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset goes back to 0.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
