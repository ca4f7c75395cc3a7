/*
 * Shows the track-info dialog for an item without fetched metadata by clearing the owner's pending
 * task and taking the title and description from the item. It blanks the other track fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class AudioResetRunnable implements Runnable {
	final Audio358348 owner;
	final AudioItem item;

	AudioResetRunnable(final Audio358348 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
