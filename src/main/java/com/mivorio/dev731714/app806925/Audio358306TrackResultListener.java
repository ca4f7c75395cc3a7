/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio358306.
 */
package com.mivorio.dev731714.app806925;

final class Audio358306TrackResultListener implements MetadataFetchTask.ResultListener
{

	final Audio358306 outer;

	private final AudioItem item;


	@Override
	public final void onResult(StreamStatus streamStatus)
	{
		outer.showTrackInfo(item, streamStatus);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message in lastBadHtml. Any other code leaves it
		// unchanged.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}

	Audio358306TrackResultListener(Audio358306 audio358306, AudioItem audioitem)
	{
		outer = audio358306;
		item = audioitem;
	}
}
