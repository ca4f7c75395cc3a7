/*
 * Sends a metadata fetch result with its item to showTrackInfo; on error codes -3 or -1 it stores
 * the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev731714.app806925;

final class TrackMetadataCallback implements MetadataFetchTask.ResultListener
{
	final Audio358353 audio;
	final AudioItem item;

	TrackMetadataCallback(Audio358353 a, AudioItem i)
	{
		audio = a;
		item = i;
	}

	@Override
	public final void onResult(StreamStatus r)
	{
		audio.showTrackInfo(item, r);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch(errorCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
