/*
 * Receives the tags fetched for one item and shows them. It closes dialog 3, clears the pending
 * task and item, copies title and description from the item and artist, album and year from the
 * result, then opens dialog 2 with the scroll reset to 0.
 */
package com.mivorio.dev731714.app806925;

final class Audio358353TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio358353 audio;
	final AudioItem item;

	Audio358353TrackInfoLoadedListener(Audio358353 a, AudioItem i)
	{
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// When info is null, artist, album and year are blanked. The Shoutcast text is cleared
		// either way.
		if(info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
