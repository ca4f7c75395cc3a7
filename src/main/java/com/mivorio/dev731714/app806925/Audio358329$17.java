package com.mivorio.dev731714.app806925;

final class Audio358329$17 implements TrackInfoListener {
	final Audio358329 this$0;
	final AudioItem item;

	Audio358329$17(Audio358329 audio358329, AudioItem item)
    {
    	this$0 = audio358329;
    	this.item = item;
    }

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this$0.removeDialog(3);
		Audio358329.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings. Title and description always
		// come from the item.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio358329.access$5100(this$0);
		// All fields are set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		Audio358329.access$5500(this$0);
		this$0.showDialog(2);
	}
}
