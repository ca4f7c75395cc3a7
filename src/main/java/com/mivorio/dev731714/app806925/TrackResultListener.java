package com.mivorio.dev731714.app806925;

final class TrackResultListener implements MetadataFetchTask.ResultListener {

	final Audio358349 owner;
	final AudioItem item;

	TrackResultListener(Audio358349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus streamStatus) {
		this.owner.showTrackInfo(this.item, streamStatus);
	}

	@Override
	public final void onError(String feedUrl, int error) {
		// Only errors -3 and -1 record the feed URL in owner.lastBadHtml. Other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			 owner.lastBadHtml = feedUrl;
		}
	}
}
