/*
 * Takes a TrackInfo lookup result for one AudioItem and shows it in dialog 2 on the owning
 * Audio358329, after closing dialog 3 and clearing pendingTask and pendingItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358329TrackInfoLoadedListener implements TrackInfoListener {
	final Audio358329 activity;
	final AudioItem item;

	Audio358329TrackInfoLoadedListener(Audio358329 audio358329, AudioItem item)
    {
    	this.activity = audio358329;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track never carry over.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoVisible = true;
		activity.showDialog(2);
	}
}
