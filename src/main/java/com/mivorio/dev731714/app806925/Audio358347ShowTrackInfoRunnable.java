package com.mivorio.dev731714.app806925;

/**
 * Shows the item's own title and description with the other fields blank, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio358347ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio358347 this$0;

	Audio358347ShowTrackInfoRunnable(Audio358347 activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
	    this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackItem = null;
	    this$0.trackInfoTitle = item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = item.description;
	    this$0.trackInfoScrollY = 0;
	    // Set before showDialog, so the flag is already true when dialog 2 is shown.
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
