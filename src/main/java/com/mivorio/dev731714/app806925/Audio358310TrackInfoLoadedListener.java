/*
 * Copies fetched track details for one AudioItem into Audio358310 and opens its track-info dialog.
 * Before that, it removes dialog 3 and clears currentTask and pendingItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358310TrackInfoLoadedListener
	implements TrackInfoListener
{

	Audio358310TrackInfoLoadedListener(Audio358310 audio358310, AudioItem audioitem)
	{
		outer = audio358310;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// Without a TrackInfo, artist, album and year become empty strings. The Shoutcast field is
		// emptied in either case, so nothing from a previous track remains.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are set before the dialog uses them.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio358310 outer;
	final AudioItem item;
}
