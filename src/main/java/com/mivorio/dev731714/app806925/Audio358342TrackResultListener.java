/*
 * Hands a fetched StreamStatus for one AudioItem to Audio358342.showTrackInfo, and may store an
 * error message in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358342TrackResultListener
	  implements MetadataFetchTask.ResultListener
	{

	  Audio358342TrackResultListener(Audio358342 activity, AudioItem item)
	  {
		  this.activity = activity;
		  this.item = item;
	  }
	  
	  @Override
	  public final void onError(String errorMessage, int errorCode)
	  {
	    switch (errorCode)
	    {
	    // Default returns at once, while -3 and -1 fall out of their empty cases to the assignment
	    // below.
	    default:
	      return;
	    case -3:
	    case -1:
	    }
	    activity.lastBadHtml = errorMessage;
	  }
	
	  @Override
	  public final void onResult(StreamStatus trackInfo)
	  {
	    activity.showTrackInfo(item, trackInfo);
	  }

	private final Audio358342 activity;
	private final AudioItem item;
}
