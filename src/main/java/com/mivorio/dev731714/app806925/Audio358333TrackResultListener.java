/*
 * Passes a fetched StreamStatus for one AudioItem on to showTrackInfo. On error, only codes -3 and
 * -1 store the html in lastBadHtml; any other code returns early.
 */
package com.mivorio.dev731714.app806925;

final class Audio358333TrackResultListener implements MetadataFetchTask.ResultListener {
	
	final Audio358333 activity;
	final AudioItem item;

	Audio358333TrackResultListener(Audio358333 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus trackResult) {
		activity.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode != -3 && 
				errorCode != -1) {
			return;
		}
		activity.lastBadHtml = html;
	}

}
