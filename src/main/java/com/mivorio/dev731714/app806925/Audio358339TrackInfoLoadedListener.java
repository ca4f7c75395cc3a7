package com.mivorio.dev731714.app806925;

/**
 * Fills the track info fields from the lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Audio358339TrackInfoLoadedListener implements TrackInfoListener{
    final Audio358339 owner;
    final AudioItem item;

    Audio358339TrackInfoLoadedListener(Audio358339 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
	/**
	 * Implement TrackInfoListener callback to display <code>TrackInfo</code>.
	 * 
	 * @param trackInfo A <code>TrackInfo</code> object. If <code>null</code>,
	 * there is no track information available to display.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The fetch dialog and the pending fetch are cleared first, as the screen's showTrackInfo
		// does.
		owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings replace values left from a previously shown item.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
