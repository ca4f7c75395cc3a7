/*
 * Fills the activity's track info fields for one item and opens dialog 2. Title and description
 * come from the item, while artist, album and year come from the fetched TrackInfo or are empty
 * when it is null.
 */
package com.mivorio.dev731714.app806925;

final class Audio358323TrackInfoLoadedListener implements TrackInfoListener {
	final Audio358323 activity;
	final AudioItem item;

	Audio358323TrackInfoLoadedListener(Audio358323 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed and the pending task and item are cleared before any field is
		// written.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;

		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;

		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
