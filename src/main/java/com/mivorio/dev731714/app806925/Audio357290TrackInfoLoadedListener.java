package com.mivorio.dev731714.app806925;

final class Audio357290TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio357290 owner;
    Audio357290TrackInfoLoadedListener(final Audio357290 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(final TrackInfo remoteTrack) {
		// show track info
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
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
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Fields and views are filled before the dialog is prepared and shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
