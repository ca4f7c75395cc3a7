package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the item's own title and description, leaving the other fields empty.
 */
final class Audio358352ShowTrackInfoRunnable implements Runnable {

	final Audio358352 this$0;
	
	final AudioItem val$item;
	
	Audio358352ShowTrackInfoRunnable(final  Audio358352 activity, final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the fields are cleared and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
