/*
 * Relays one item's metadata fetch to Audio358350. A result goes to showTrackInfo with the item,
 * and only error codes -1 and -3 store the html in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358350TrackResultListener implements MetadataFetchTask.ResultListener {
	final Audio358350 audio;
	final AudioItem item;

	Audio358350TrackResultListener(Audio358350 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onResult(StreamStatus result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		if ((error == -1) || (error == -3)) {
			audio.lastBadHtml = html;
		}
	}
}
