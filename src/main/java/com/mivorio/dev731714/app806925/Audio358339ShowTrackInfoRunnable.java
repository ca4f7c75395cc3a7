/*
 * Builds the Audio358339 track-info state from one AudioItem alone and opens dialog 2, after
 * removing dialog 3 and clearing trackInfoTask and pendingTrackItem.
 */
package com.mivorio.dev731714.app806925;

final class Audio358339ShowTrackInfoRunnable implements Runnable{
    final Audio358339 owner;
    final AudioItem item;

    Audio358339ShowTrackInfoRunnable(Audio358339 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
	/**
	 * Shows the track info dialog for the item without any fetched details.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so nothing from an earlier
        // track remains; only title and description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
