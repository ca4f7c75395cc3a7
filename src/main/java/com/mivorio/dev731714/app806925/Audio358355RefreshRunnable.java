/*
 * Runs when track information is shown without fetched metadata: it closes dialog 3 and clears
 * trackInfoTask and pendingTrackItem, so a later request starts over.
 */
package com.mivorio.dev731714.app806925;

final class Audio358355RefreshRunnable implements Runnable {
	final Audio358355 owner;
	final AudioItem item;
	
	Audio358355RefreshRunnable(Audio358355 owner0, AudioItem item0) {
		owner  = owner0;
		item = item0;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only title and description.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset, so the dialog opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
