/*
 * Receives fetched tags for one item on Audio358352 and shows them in dialog 2. It first closes
 * dialog 3 and clears the pending task and item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358352TrackInfoLoadedListener implements TrackInfoListener {

	final Audio358352 activity;
	
	final AudioItem item;
	
	Audio358352TrackInfoLoadedListener(final  Audio358352 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year so an earlier track's values are not
		// shown. Title and description always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is blank on every call of this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
