/*
 * Sends a StreamStatus for one item to the activity's showTrackInfo. On error, text returned with
 * code -1 or -3 replaces lastBadHtml, and other codes change nothing.
 */
package com.mivorio.dev731714.app806925;

final class Audio358323TrackResultListener implements MetadataFetchTask.ResultListener {
	final Audio358323 activity;
	final AudioItem item;

	Audio358323TrackResultListener(Audio358323 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onError(String error, int result) {
		if (result == -1 || result == -3) {
			this.activity.lastBadHtml = error;
		}
	}

	@Override
	public final void onResult(StreamStatus trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}
}
