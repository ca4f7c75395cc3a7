/*
 * Relays one item's metadata fetch to Audio358352. A result goes to showTrackInfo, and the html is
 * kept in lastBadHtml only for codes -1 and -3.
 */
package com.mivorio.dev731714.app806925;

final class Audio358352TrackResultListener implements MetadataFetchTask.ResultListener {

	final Audio358352 activity;
	
	final AudioItem item;
	
	Audio358352TrackResultListener(final  Audio358352 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other code leaves the switch with no effect.
		switch (errorCode) {
			case -1:
			case -3:
				this.activity.lastBadHtml = html;
		}
	}

}
