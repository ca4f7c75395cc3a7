package com.mivorio.dev731714.app806925;

final class Audio358329TrackInfoLoadedListener implements TrackInfoListener {
	final Audio358329 this$0;
	final AudioItem item;

	Audio358329TrackInfoLoadedListener(Audio358329 audio358329, AudioItem item)
    {
    	this$0 = audio358329;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = item.title;
		// With no info, artist, album and year become empty strings. Title and description always
		// come from the item.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// All fields are set before showDialog(2) is called.
		this$0.trackInfoVisible = true;
		this$0.showDialog(2);
	}
}
