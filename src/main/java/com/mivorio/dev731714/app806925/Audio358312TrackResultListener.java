/*
 * Routes a metadata fetch outcome for one audio item back to its screen: results go to
 * showTrackInfo, and error text is kept for two codes.
 */
package com.mivorio.dev731714.app806925;

final class Audio358312TrackResultListener
        implements MetadataFetchTask.ResultListener {
	final Audio358312 owner;
	final AudioItem item;

	Audio358312TrackResultListener(Audio358312 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		default:
			return;
		// Codes -3 and -1 fall out of the switch to the assignment below, while default returns
		// before reaching it.
		case -3:
		case -1:
		}
		this.owner.lastBadHtml = html;
	}
}
