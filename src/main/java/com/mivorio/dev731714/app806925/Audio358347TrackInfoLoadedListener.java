/*
 * Applies a TrackInfo lookup result for one AudioItem to Audio358347 and opens dialog 2, after
 * removing dialog 3 and clearing pendingTask and pendingTrackItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358347TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio358347 activity;

	Audio358347TrackInfoLoadedListener(Audio358347 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A present trackInfo supplies artist, album and year; a null one sets them to empty
		// strings.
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
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
