/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank and scrolling to the top, then removes dialog 3 and shows dialog 2, clearing
 * trackInfoTask and pendingTrackItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio357290ShowTrackInfoRunnable extends Object implements Runnable {
    final Audio357290 owner;
	final AudioItem item;
    Audio357290ShowTrackInfoRunnable(final Audio357290 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override	// Runnable
	public final void run() {
		// show basic info for this track
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
