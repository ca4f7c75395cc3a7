package com.mivorio.dev731714.app806925;

final class Audio358350$18 implements Runnable {
	final Audio358350 audio;
	final AudioItem item;

	Audio358350$18(Audio358350 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio358350.clearTrackInfo(audio);
		Audio358350.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio358350.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
