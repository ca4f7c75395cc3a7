package com.mivorio.dev731714.app806925;

/**
 * Fills the track-info fields from the lookup result for one item, then swaps dialog 3 for dialog
 * 2.
 */
final class Audio358347TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio358347 this$0;

	Audio358347TrackInfoLoadedListener(Audio358347 activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item don't
		// linger.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Never filled from trackInfo.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
