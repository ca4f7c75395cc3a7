/*
 * Opens Audio358312's track-info dialog for one AudioItem when only the item's title and
 * description are known. Dialog 3 is removed and the task and pending item are cleared before the
 * fields are written, and showDialog(2) comes last.
 */
package com.mivorio.dev731714.app806925;

final class Audio358312ShowTrackInfoRunnable
        implements Runnable {
	final Audio358312 owner;
	final AudioItem item;

	Audio358312ShowTrackInfoRunnable(Audio358312 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This matches the null-trackInfo path of Audio358312TrackInfoLoadedListener.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = item.title;
		// Every other info field is set to an empty string, so nothing from a previous track is
		// shown.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
