/*
 * Returns a fetch outcome for one item to the activity. A StreamStatus is shown via showTrackInfo,
 * and error text is saved to lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app806925;

final class Audio358322TrackResultListener
    implements MetadataFetchTask.ResultListener {
    final Audio358322 audio;
    final AudioItem item;
    @Override
    public final void onResult(StreamStatus metadata) {
	audio.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String msg, int err) {
	if (err != -3 && err != -1) {
	    return;
	}
	else {
	    audio.lastBadHtml = msg;
	    return;
	}
    }
    Audio358322TrackResultListener(Audio358322 audio,AudioItem item) {
	super();
	this.audio=audio;
	this.item=item;
    }
}
