/*
 * Applies fetched track details for one AudioItem to Audio358312 and then opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358312TrackInfoLoadedListener
        implements TrackInfoListener {
	final Audio358312 owner;
	final AudioItem item;

	Audio358312TrackInfoLoadedListener(Audio358312 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first and trackInfoTask and pendingTrackItem are cleared, so the
		// activity no longer points at the finished request.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = item.title;
		// A non-null trackInfo supplies artist, album and year unchanged, and a null one leaves
		// them as empty strings. trackInfoShoutcast is emptied in both cases.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		// Set before showDialog(2) runs.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
