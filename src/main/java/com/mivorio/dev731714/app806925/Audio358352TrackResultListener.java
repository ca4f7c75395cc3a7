package com.mivorio.dev731714.app806925;

/**
 * Result callback from a metadata fetch for one item.
 */
final class Audio358352TrackResultListener implements MetadataFetchTask.ResultListener {

	final Audio358352 this$0;
	
	final AudioItem val$item;
	
	Audio358352TrackResultListener(final  Audio358352 activity, final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned HTML. All other codes are ignored.
		switch (errorCode) {
			case -1:
			case -3:
				this.this$0.lastBadHtml = html;
		}
	}

}
