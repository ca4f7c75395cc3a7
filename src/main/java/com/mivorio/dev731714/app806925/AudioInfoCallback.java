/*
 * Handles a track-info result for an item by clearing the owner's pending task and item and
 * filling its track fields from the item and the info, with empty strings when info is null. It
 * then resets scrolling and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio358348 owner;
	final AudioItem item;

	AudioInfoCallback(final Audio358348 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
