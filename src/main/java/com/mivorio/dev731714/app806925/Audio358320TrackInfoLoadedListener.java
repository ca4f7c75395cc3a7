/*
 * When a TrackInfo arrives, copies it and the item's own text into the activity's track fields,
 * then shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358320TrackInfoLoadedListener implements TrackInfoListener {
	final Audio358320 activity;
	final AudioItem item;

	Audio358320TrackInfoLoadedListener(Audio358320 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year fields, so an earlier track's values are
		// never kept; the shoutcast field is always blank.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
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
