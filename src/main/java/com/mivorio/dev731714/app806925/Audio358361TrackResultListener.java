/*
 * Relays one item's metadata fetch to Audio358361. A result goes to showTrackInfo, and errorText
 * is stored in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app806925;

final class Audio358361TrackResultListener implements MetadataFetchTask.ResultListener {

	final Audio358361 activity;
	final AudioItem item;
	Audio358361TrackResultListener(Audio358361 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorText, int result) {
		if ((result == -3 || result == -1)) {
			activity.lastBadHtml = errorText;
		}
	}
}
