/*
 * Delivers a StreamStatus for one item to the owner's showTrackInfo. An error with code -3 or -1
 * saves the text in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev731714.app806925;

final class Audio358328TrackResultListener implements MetadataFetchTask.ResultListener 
{

	final Audio358328 owner;

	final AudioItem item;

	Audio358328TrackResultListener(final Audio358328 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus trackResult) 
	{	
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String result, int resultCode) 
    {
    	if (resultCode == -3 || resultCode == -1) {
			owner.lastBadHtml = result;
		}
    }
}
