package com.mivorio.dev731714.app806925;

/**
 * Passes metadata fetch results for one item to Audio358307.
 */
final class Audio358307ResultListener implements MetadataFetchTask.ResultListener {
	final Audio358307 audio;
	final AudioItem item;

	Audio358307ResultListener(Audio358307 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url in lastBadHtml. Every other code is
		// ignored.
		switch(errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
	    	default:
	    		return;
		}
	}
}
