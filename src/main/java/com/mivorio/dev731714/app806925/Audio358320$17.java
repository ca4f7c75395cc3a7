package com.mivorio.dev731714.app806925;

final class Audio358320$17 implements TrackInfoListener {
	final Audio358320 this$0;
	final AudioItem item;

	Audio358320$17(Audio358320 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo ti) {
		this$0.removeDialog(3);
		this$0.removeTimeoutHandler();
		this$0.trackName = item.title;
		if (ti != null) {
			this$0.artist = ti.artist;
			this$0.album = ti.album;
			this$0.genre = ti.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.comment = "";
		this$0.trackType = item.trackType;
		this$0.handleTrackType();
		this$0.infoLoaded = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

}
