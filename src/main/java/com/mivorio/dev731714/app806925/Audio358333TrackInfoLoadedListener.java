/*
 * Turns a TrackInfo lookup result for one AudioItem into the Audio358333 track-info state and
 * opens dialog 2. It first closes dialog 3 and clears the task and item being fetched.
 */
package com.mivorio.dev731714.app806925;

final class Audio358333TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio358333 activity;
	final AudioItem item;

	Audio358333TrackInfoLoadedListener(Audio358333 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// With a null trackInfo, only title and description come from the item; artist, album and
		// year become empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
