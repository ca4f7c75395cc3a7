/*
 * Fills the owner's track information fields from a TrackInfo result and opens dialog 2, after
 * closing dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358355TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio358355 owner;
	
	Audio358355TrackInfoListener(Audio358355 owner0, AudioItem item0) {
		owner = owner0;
		item = item0;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, the same values the
		// refresh runnable sets.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
