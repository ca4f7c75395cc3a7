/*
 * Runnable that opens dialog 2 for one item using only the item's title and description, with
 * artist, album, year and shoutcast blanked. It first removes dialog 3 and clears trackInfoTask
 * and pendingTrackItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358322ShowTrackInfoRunnable implements Runnable
{

	@Override
	public final void run() {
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

Audio358322ShowTrackInfoRunnable(Audio358322 audio, AudioItem audioitem)
{
	this.audio = audio;
	item = audioitem;
}

final Audio358322 audio;
final AudioItem item;
}
