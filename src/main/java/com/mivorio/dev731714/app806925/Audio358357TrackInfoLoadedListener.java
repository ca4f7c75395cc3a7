/*
 * Receives fetched tags for one item on Audio358357 and shows them in dialog 2. It first closes
 * dialog 3 and clears currentTask and pendingItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358357TrackInfoLoadedListener implements TrackInfoListener {
	
	private final AudioItem item;
	
	private final Audio358357 activity;
	
	Audio358357TrackInfoLoadedListener(Audio358357 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so nothing from an earlier track remains.
		// Title and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
			
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll resets to the top before dialog 2 opens.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;									
		activity.showDialog(2);		
	}
};
