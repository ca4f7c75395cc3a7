/*
 * Sends a fetched StreamStatus for one AudioItem to Audio358338.showTrackInfo. For error codes -3
 * and -1 only, it stores the error message as lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358338TrackResultListener
			implements MetadataFetchTask.ResultListener {
	final AudioItem audioItem;
	final Audio358338 activity;

	Audio358338TrackResultListener(final Audio358338 audio, final AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(StreamStatus trackresult) {
		Audio358338 audio = activity;
		AudioItem audioitem = audioItem;
		audio.showTrackInfo(audioitem, trackresult);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		switch(errorCode) {
		// Other codes break out with no effect, so an earlier lastBadHtml is kept.
		default:
			break;

		case -3:
		case -1:
			activity.lastBadHtml = errorMessage;
			break;
		}
	}
}
