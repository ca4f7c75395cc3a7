package com.mivorio.dev731714.app806925;

final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audio358356 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio358356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the dialog, with artist, album and genre blanked. The comment
	 * is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoFetch();

		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoLocation = item.location;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;

		// The metadata fetch is reset before dialog 2 is shown.
		audio.resetMetadataFetch();
		audio.showDialog(2);
	}
}
