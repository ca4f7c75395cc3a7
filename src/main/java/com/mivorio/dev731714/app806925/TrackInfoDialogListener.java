/*
 * Receives track info for one AudioItem, copies it and the item's title and description into the
 * owner's fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoDialogListener implements TrackInfoListener {
	private final Audio358303 owner;
	private final AudioItem item;

	public TrackInfoDialogListener(Audio358303 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);	
		// Clearing the task and pending item marks the lookup as finished on the owner.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Every field is filled before showDialog so dialog 2 reads the new values when it is
		// created or prepared.
		owner.showDialog(2);
	}

}
