package com.mivorio.dev731714.app806925;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio358349 owner;
	final AudioItem item;

	TrackInfoCallback(Audio358349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio358349.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Audio358349.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio358349.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
