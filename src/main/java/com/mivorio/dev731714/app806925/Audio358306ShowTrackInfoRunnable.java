/*
 * Opens Audio358306's track-info dialog for one AudioItem with no fetched details. Dialog 3 is
 * removed, pendingTask and pendingItem are cleared, the fields are filled, and showDialog(2) is
 * called last.
 */
package com.mivorio.dev731714.app806925;

final class Audio358306ShowTrackInfoRunnable implements Runnable
{
	final Audio358306 outer;
	private final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blank on this path, as in the null trackInfo case
		// of Audio358306TrackInfoLoadedListener.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio358306ShowTrackInfoRunnable(Audio358306 audio358306, AudioItem audioitem)
	{
		outer = audio358306;
		item = audioitem;
	}
}
