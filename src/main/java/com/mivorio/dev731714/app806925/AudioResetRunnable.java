package com.mivorio.dev731714.app806925;

final class AudioResetRunnable implements Runnable {
	final Audio358348 owner;
	final AudioItem item;

	AudioResetRunnable(final Audio358348 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearErrorDialogs();
		owner.prepareTrackInfoDialog();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.displayTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
