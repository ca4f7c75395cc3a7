/*
 * Relays one item's metadata fetch to Audio358367. A result goes to showTrackInfo with the stored
 * item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358367TrackResultListener implements MetadataFetchTask.ResultListener
{
	final /* synthetic */ Audio358367 activity;
	final /* synthetic */ AudioItem item;
	
	Audio358367TrackResultListener(final Audio358367 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamStatus result)
	{
		this.activity.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(final String url, final int errorCode)
	{
		// Only codes -3 and -1 store the first argument, here in lastBadHtmlUrl. Other codes match
		// no case and are ignored.
		switch(errorCode)
		{
		case -3:
		case -1:
			this.activity.lastBadHtmlUrl = url;
		}
	}
}
