/*
 * Relays one item's metadata fetch to Audio358357. Results go to showTrackInfo with the stored
 * item, and errors may keep the html in lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358357TrackResultListener implements MetadataFetchTask.ResultListener  {
			 
	private final AudioItem item;
	
	private final Audio358357 activity;
	
	Audio358357TrackResultListener(Audio358357 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onResult(StreamStatus trackInfo) {
        // The item captured at construction is passed along, so the result is shown for the track
        // that asked.
        activity.showTrackInfo(item, trackInfo);
    }	
    
    @Override
    public final void onError(String html, int responseCode) {
    	// The html is only kept for result codes -3 and -1.
    	if (responseCode != -3 && responseCode != -1) {
    		return;
    	}
    	activity.lastBadHtml = html;
    }    		    	
}
