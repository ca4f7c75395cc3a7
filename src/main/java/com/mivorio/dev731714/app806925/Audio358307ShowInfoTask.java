package com.mivorio.dev731714.app806925;

/**
 * Shows the info dialog from the item alone, with every metadata field empty. The pending request
 * and timeout are cleared first.
 */
final class Audio358307ShowInfoTask implements Runnable {
	final Audio358307 audio;
	final AudioItem item;

	Audio358307ShowInfoTask(Audio358307 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoTimeout();
		audio.clearTrackInfoRequest();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.showDialog(2);
	}
}
