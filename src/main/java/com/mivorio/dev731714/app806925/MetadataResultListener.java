/*
 * Passes a fetched stream status and its item to showTrackInfo. For error codes -3 and -1 it
 * stores the message in lastBadHtml and ignores all other codes.
 */
package com.mivorio.dev731714.app806925;

final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Audio358356 audio;
	final AudioItem item;

    MetadataResultListener(Audio358356 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
    	audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int status) {
    	switch (status) {
    	case -3:
    	case -1:
    		audio.lastBadHtml = message;
    		break;
    	}
    }
}
