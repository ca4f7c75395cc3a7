package com.mivorio.dev731714.app806925;

/**
 * Shows the info dialog from the item alone, with every metadata field empty. The pending fetch
 * is cleared first.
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
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
