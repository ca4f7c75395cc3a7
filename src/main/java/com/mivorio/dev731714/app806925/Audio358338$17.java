package com.mivorio.dev731714.app806925;

/**
 * Closes dialog 3, then fills the track fields from the lookup and opens dialog 2.
 */
final class Audio358338$17
			implements TrackInfoListener {
	final AudioItem audioItem;
	final Audio358338 activity;

	Audio358338$17(final Audio358338 audio, final AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio358338.resetTrackInfo(activity);
		activity.trackTitle = audioItem.title;
		
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		Audio358338.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio358338.prepareTrackDialog(activity);
		
		activity.showDialog(2);
	}
}
