/*
 * Runnable bound to one Audio358310 and one item. Running it shows dialog 2 with the item's title
 * and description and every other track-info field blank.
 */
package com.mivorio.dev731714.app806925;

final class Audio358310ShowTrackInfoRunnable
	implements Runnable
{

	Audio358310ShowTrackInfoRunnable(Audio358310 audio358310, AudioItem audioitem)
	{
		outer = audio358310;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback with no lookup result: only the title and description are shown.
		outer.removeDialog(3);
		// currentTask and pendingItem are cleared before the fields are filled.
		outer.currentTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio358310 outer;
	final AudioItem item;
}
