package com.mivorio.dev731714.app806925;

/**
 * Fills the same fields as a null track info result, with no lookup data used.
 */
final class Audio358367ShowTrackInfoRunnable implements Runnable
{
	final /* synthetic */ Audio358367 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio358367ShowTrackInfoRunnable(final Audio358367 this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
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
