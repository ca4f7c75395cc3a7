/*
 * Receives a TrackInfo result, clears the pending lookup fields, copies the item's title and
 * description onto the owner, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio357290TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio357290 owner;
    Audio357290TrackInfoLoadedListener(final Audio357290 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo remoteTrack) {
		// show track info
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set blank.
		if (remoteTrack != null) {
			owner.trackInfoArtist = remoteTrack.artist;
			owner.trackInfoAlbum = remoteTrack.album;
			owner.trackInfoYear = remoteTrack.year;
		}
		else {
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
