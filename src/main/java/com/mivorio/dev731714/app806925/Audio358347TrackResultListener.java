/*
 * Relays one item's metadata fetch to Audio358347. A result goes to showTrackInfo with the item,
 * and error codes -3 and -1 keep the response in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358347TrackResultListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio358347 activity;

	Audio358347TrackResultListener(Audio358347 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String response, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = response;
	}
}
