package com.mivorio.dev731714.app806925;

final class Audio358323$17 implements TrackInfoListener {
	final Audio358323 activity;
	final AudioItem item;

	Audio358323$17(Audio358323 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// The dialog with id 3 is removed before the one with id 2 is shown.
		this.activity.removeDialog(3);
		Audio358323.access$5300(this.activity);

		this.activity.infoTitle = this.item.title;
		// With no track info, the fields are blanked so values from an earlier item do not carry
		// over.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		
		this.activity.infoComment = "";

		this.activity.infoDescription = this.item.description;

		Audio358323.access$5100(this.activity);

		this.activity.infoReady = true;

		Audio358323.access$5500(this.activity);
		
		this.activity.showDialog(2);
	}
}
