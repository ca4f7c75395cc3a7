/*
 * Takes a fetched TrackInfo for one item and writes it, with the item's title and description,
 * into the activity's track info fields. It then opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev731714.app806925;

final class Audio358322TrackInfoLoadedListener implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position resets to 0, so the dialog starts at the top for this item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio358322TrackInfoLoadedListener(Audio358322 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	final Audio358322 audio;
	final AudioItem item;
}
