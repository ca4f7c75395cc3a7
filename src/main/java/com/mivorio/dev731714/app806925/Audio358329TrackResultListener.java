/*
 * Forwards a metadata fetch result for one AudioItem to the owner's showTrackInfo. On error it
 * stores the received html in lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev731714.app806925;

final class Audio358329TrackResultListener implements MetadataFetchTask.ResultListener {
	final Audio358329 owner;
	final AudioItem item;

	Audio358329TrackResultListener(Audio358329 audio358329, AudioItem item)
    {
    	owner = audio358329;
    	this.item = item;
    }

	@Override
	public final void onResult(StreamStatus result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
