/*
 * Forwards a metadata fetch result for one AudioItem to its owner's showTrackInfo, and on errors
 * with codes -3 or -1 stores the error text in the owner.
 */
package com.mivorio.dev731714.app806925;

final class Audio358303MetadataResultCallback implements MetadataFetchTask.ResultListener {

	final AudioItem item;
	final Audio358303 owner;
	
	Audio358303MetadataResultCallback(Audio358303 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
		switch (code) {
		case -3:
		// Other codes fall through the switch and are ignored.
		case -1:
			owner.lastBadHtml = error;
		}
	}
}
