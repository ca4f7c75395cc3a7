package com.mivorio.dev731714.app806925;

final class Audio358361$18 implements Runnable {
	final Audio358361 activity;
	final AudioItem item;
	Audio358361$18(Audio358361 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This is the same sequence as the fetched-info listener, but with every field except
		// title and description blank. Here prepareTrackInfo runs before the fields are filled.
		activity.removeDialog(3);
		Audio358361.resetTrackInfo(activity);
		Audio358361.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio358361.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
