package com.mivorio.dev731714.app806925;

final class Audio358361ShowTrackInfoRunnable implements Runnable {
	final Audio358361 activity;
	final AudioItem item;
	Audio358361ShowTrackInfoRunnable(Audio358361 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This is the same sequence as the fetched-info listener, but with every field except
		// title and description blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
