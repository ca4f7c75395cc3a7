/*
 * Metadata listener that passes each result with its item to showTrackInfo. On error it keeps the
 * html in lastBadHtml only for response codes -3 and -1, and ignores every other code.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoResultCallback implements MetadataFetchTask.ResultListener {
	final Audio357296 audio;
	final AudioItem item;

	TrackInfoResultCallback(Audio357296 foo, AudioItem bar) {
		audio = foo;
		item = bar;
	}

	@Override
	public final void onResult(StreamStatus tr) {
		// Show track info on screen
		audio.showTrackInfo(item, tr);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if ((responseCode == -3) || (responseCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
