package com.mivorio.dev731714.app806925;

final class Audio358320ShowTrackInfoRunnable implements Runnable {
	final Audio358320 this$0;
	final AudioItem item;

	Audio358320ShowTrackInfoRunnable(Audio358320 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = String.valueOf(item.type);
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
