package com.mivorio.dev731714.app806925;

/**
 * Shows track info on success. On failure it only records the URL for some error codes.
 */
final class Audio358367TrackResultListener implements MetadataFetchTask.ResultListener
{
	final /* synthetic */ Audio358367 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio358367TrackResultListener(final Audio358367 this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 result)
	{
		this.this$0.showTrackInfo(this.val$item, result);
	}
	
	@Override
	public final void onError(final String url, final int errorCode)
	{
		switch(errorCode)
		{
		// Codes -3 and -1 both record the URL. Every other code is ignored.
		case -3:
		case -1:
			this.this$0.lastBadHtmlUrl = url;
		}
	}
}
