package com.mivorio.dev731714.app806925;

/**
 * Fills the info fields for one item and shows dialog 2 after removing dialog 3. Title and
 * description always come from the item.
 */
final class Audio358307TrackInfoListener implements TrackInfoListener {
	final Audio358307 audio;
	final AudioItem item;

	Audio358307TrackInfoListener(Audio358307 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		audio.removeDialog(3);
		audio.stopTrackInfoTimeout();
		audio.infoTitle = item.title;
        // Null metadata leaves artist, album and genre empty.
        if (metadata != null) {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoGenre = metadata.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.clearTrackInfoRequest();
        audio.showDialog(2);
	}
}
