/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio358310.
 */
package com.mivorio.dev731714.app806925;

final class Audio358310TrackResultListener
	implements MetadataFetchTask.ResultListener
{

	Audio358310TrackResultListener(Audio358310 audio358310, AudioItem audioitem)
	{
		outer = audio358310;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamStatus trackresult)
	{
		outer.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 record the text in lastBadHtml. Any other code leaves it as it was.
		if (code == -3 || code == -1)
			outer.lastBadHtml = html;
	}

	Audio358310 outer;
	final AudioItem item;
}
