package com.mivorio.dev731714.app806925;

final class Audio358340TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio358340 audio;
	final AudioItem item;
	
	Audio358340TrackInfoResultListener(final Audio358340 audio1, final AudioItem item1) {
		audio = audio1;
		item = item1;
	}
	
	@Override public final void onResult(StreamStatus streamStatus) {
		audio.showTrackInfo(item, streamStatus);
	}
	
	/**
	 * Any other status code is ignored and leaves the earlier lastBadHtml unchanged.
	 */
	@Override public final void onError(String message, int statusCode) {
		// Only status codes -3 and -1 keep their message
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		audio.lastBadHtml = message;
	}
}
