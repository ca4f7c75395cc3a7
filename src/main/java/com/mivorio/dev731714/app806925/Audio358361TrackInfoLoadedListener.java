/*
 * Handles the fetched tags for one item on Audio358361. It clears the activity's task and pending
 * item and takes title and description from the item. Artist, album and year come from the
 * TrackInfo, the Shoutcast text is blanked, and dialog 2 opens.
 */
package com.mivorio.dev731714.app806925;

final class Audio358361TrackInfoLoadedListener implements TrackInfoListener {

	final Audio358361 activity;
	final AudioItem item;
	Audio358361TrackInfoLoadedListener(Audio358361 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo leaves empty strings rather
		// than the previous track's values.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		// The title comes from the item and never from the TrackInfo, so a fetched result cannot
		// replace it.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast text is emptied even when tags arrive, because this path has no stream
		// status to supply it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
