/*
 * Applies fetched track details for one AudioItem to Audio358306, then opens dialog 2 once every
 * track field holds this item's values.
 */
package com.mivorio.dev731714.app806925;

final class Audio358306TrackInfoLoadedListener implements TrackInfoListener
{

	final Audio358306 outer;
	private final AudioItem item;


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 and the pending request are cleared first, as the screen's showTrackInfo does.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty. trackInfoShoutcast is emptied
		// either way.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position resets to 0, and showingTrackInfo is set before showDialog(2) is
		// called.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio358306TrackInfoLoadedListener(Audio358306 audio358306, AudioItem audioitem)
	{
		outer = audio358306;
		item = audioitem;
	}
}
