package com.mivorio.dev731714.app806925;

final class Audio358350TrackInfoLoadedListener implements TrackInfoListener {
	final Audio358350 audio;
	final AudioItem item;

	Audio358350TrackInfoLoadedListener(Audio358350 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	/**
	 * The pending fetch is cleared first and every field is set, so nothing from a previous track
	 * remains; a null trackInfo leaves artist, album and year blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The fields are filled before the dialog is shown; it fills its views from them.
		audio.showDialog(2);
	}
}
