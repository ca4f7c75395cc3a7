/*
 * Runnable for an Audio358328 screen and one AudioItem that clears trackInfoTask and
 * pendingTrackItem, copies in the item's title and description and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358328ShowTrackInfoRunnable implements Runnable 
{

	final Audio358328 owner;

	final AudioItem item;

	Audio358328ShowTrackInfoRunnable(final Audio358328 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		// Shows dialog 2 with only the item's title and description, and blank metadata fields.
		owner.removeDialog(3);	
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset so that an offset left by an earlier track is not reused.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
