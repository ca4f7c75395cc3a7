/*
 * Opens dialog 2 for one item without fetched metadata. It first closes dialog 3 and clears the
 * activity's task and pending item, then fills title and description from the item and leaves
 * artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev731714.app806925;

final class Audio358353ShowTrackInfoRunnable implements Runnable
{
	final Audio358353 audio;
	final AudioItem item;

	Audio358353ShowTrackInfoRunnable(Audio358353 a, AudioItem i)
	{
		audio = a;
		item = i;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
