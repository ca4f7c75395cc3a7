package com.mivorio.dev731714.app806925;

/**
 * Fallback that opens dialog 2 with only the item's title and description, and the lookup fields
 * blank.
 */
final class Audio358338$18
			implements Runnable {
	final AudioItem audioItem;
	final Audio358338 activity;

	Audio358338$18(final Audio358338 audio, final AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio358338.resetTrackInfo(activity);
		Audio358338.prepareTrackDialog(activity);
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		Audio358338.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
