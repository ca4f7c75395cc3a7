package com.mivorio.dev731714.app806925;

final class Audio358320TrackResultListener implements MetadataFetchTask.ResultListener {
	final Audio358320 activity;
	final AudioItem item;

	Audio358320TrackResultListener(Audio358320 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int response) {
		// Only responses -3 and -1 store the url in lastBadHtml. All other responses are ignored.
		if ( response == -3 ||
			 response == -1
		   ) {
			activity.lastBadHtml = url;
		}
	}

}
