/*
 * Routes metadata fetch results to the owner: a result goes to showTrackInfo, and an error with
 * code -3 or -1 keeps the returned HTML in lastBadHtml, while code 0 or any other code changes
 * nothing.
 */
package com.mivorio.dev731714.app806925;

final class AudioLoadCallback implements MetadataFetchTask.ResultListener {
	final Audio358348 owner;
	final AudioItem item;

	AudioLoadCallback(final Audio358348 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onResult(final StreamStatus info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
    public final void onError(final String html, final int code) {
		switch (code) {
			case 0:
				break;
			case -3:
				owner.lastBadHtml = html;
				break;
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
