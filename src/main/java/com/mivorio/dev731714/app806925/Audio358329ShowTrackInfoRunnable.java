/*
 * Opens dialog 2 for one AudioItem with only its title and description, after closing dialog 3 and
 * clearing the owner's pendingTask and pendingItem; artist, album, year and shoutcast are set to
 * empty strings.
 */
package com.mivorio.dev731714.app806925;

final class Audio358329ShowTrackInfoRunnable implements Runnable {
	final Audio358329 owner;
	final AudioItem item;

	Audio358329ShowTrackInfoRunnable(Audio358329 audio358329, AudioItem item)
    {
		owner = audio358329;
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
		owner.trackInfoVisible = true;
		owner.showDialog(2);
	}
}
