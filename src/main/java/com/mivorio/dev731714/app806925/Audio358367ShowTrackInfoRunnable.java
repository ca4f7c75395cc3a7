/*
 * Opens dialog 2 in place of dialog 3 for one item. The title and description come from the item,
 * and artist, album, year and shoutcast are blank strings.
 */
package com.mivorio.dev731714.app806925;

/**
 * Fills the same fields as a null track info result, with no lookup data used.
 */
final class Audio358367ShowTrackInfoRunnable implements Runnable
{
	final /* synthetic */ Audio358367 activity;
	final /* synthetic */ AudioItem item;
	
	Audio358367ShowTrackInfoRunnable(final Audio358367 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Clearing the task and the item drops the pending lookup before the dialog opens.
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// Set only after every field is filled, just before showDialog(2).
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
