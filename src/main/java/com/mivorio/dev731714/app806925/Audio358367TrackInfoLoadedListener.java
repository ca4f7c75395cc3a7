/*
 * Receives fetched tags for one item on Audio358367 and shows them in dialog 2. Dialog 3 is closed
 * first.
 */
package com.mivorio.dev731714.app806925;

final class Audio358367TrackInfoLoadedListener implements TrackInfoListener {
	
	final /* synthetic */ Audio358367 activity;
	final /* synthetic */ AudioItem item;
	
	Audio358367TrackInfoLoadedListener(final Audio358367 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		// This screen keeps its pending item in trackInfoItem, which is cleared together with
		// trackInfoTask.
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		
		// A null info blanks artist, album and year so an earlier track's values don't remain.
		// Title and description always come from the item.
		if (info != null)
		{
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
