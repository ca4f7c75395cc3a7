package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the title and location, after stopping and resetting any fetch in
 * progress.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audio358356 audio;
	final AudioItem item;

    ShowTrackInfoTask(Audio358356 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoFetch();
		audio.resetMetadataFetch();

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoLocation = item.location;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
    }
}
