package com.mivorio.dev731714.app806925;

final class TrackInfoResultListener implements TrackInfoFetcher.Listener {
	final Audio358340 audio;
	final AudioItem item;
	
	TrackInfoResultListener(final Audio358340 audio1, final AudioItem item1) {
		audio = audio1;
		item = item1;
	}
	
	@Override public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
		audio.showTrackInfo(item, trackInfo2);
	}
	
	/**
	 * Any other status code is ignored and leaves the earlier trackInfoError unchanged.
	 */
	@Override public final void onStatus(String message, int statusCode) {
		// Only status codes -3 and -1 keep their message
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		audio.trackInfoError = message;
	}
}
