package com.mivorio.dev731714.app806925;

/**
 * Fills the track info fields from the lookup result and the item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio358367TrackInfoLoadedListener implements TrackInfoListener {
	
	final /* synthetic */ Audio358367 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio358367TrackInfoLoadedListener(final Audio358367 this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		
		// A null result clears artist, album and year so the earlier track's values are not shown.
		// Title and description always come from the item.
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
