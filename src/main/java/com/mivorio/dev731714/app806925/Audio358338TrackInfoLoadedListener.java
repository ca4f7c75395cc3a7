/*
 * Callback bound to one Audio358338 activity and one item; when the lookup ends, it clears the
 * pending task and item, sets every track info field and the flag, and only then shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Closes dialog 3, then fills the track fields from the lookup and opens dialog 2.
 */
final class Audio358338TrackInfoLoadedListener
			implements TrackInfoListener {
	final AudioItem audioItem;
	final Audio358338 activity;

	Audio358338TrackInfoLoadedListener(final Audio358338 audio, final AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		
		// A null trackinfo still opens the dialog, with artist, album and year as empty strings.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The shoutcast field is cleared whether or not the lookup found anything, and the scroll
		// resets to the top.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
