/*
 * Receives MetadataFetchTask results for one item: a result goes to the owner's showTrackInfo, and
 * codes -3 and -1 keep the message in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358355ResultCallback implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio358355 owner;
	
	Audio358355ResultCallback(Audio358355 owner0, AudioItem item0) {
		owner = owner0;
		item = item0;
	}
	
	@Override
	public final void onResult(StreamStatus trackResult) {
		owner.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Other error codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = message;
		}
	}
}
