/*
 * Shows dialog 2 when no details can be fetched for an item. It removes dialog 3 and clears
 * trackInfoTask and pendingTrackItem. Title and description come from the item, and the remaining
 * text fields become empty strings.
 */
package com.mivorio.dev731714.app806925;

final class Audio358350ShowTrackInfoRunnable implements Runnable {
	final Audio358350 audio;
	final AudioItem item;

	Audio358350ShowTrackInfoRunnable(Audio358350 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset to 0 for the new item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
