/*
 * Shows the track info dialog for one item from the item's own title and description, with artist,
 * album, year and shoutcast left empty. It removes dialog 3 and clears trackInfoTask and
 * pendingTrackItem before setting any field.
 */
package com.mivorio.dev731714.app806925;

final class Audio358323ShowTrackInfoRunnable implements Runnable {
	final Audio358323 activity;
	final AudioItem item;
	
	Audio358323ShowTrackInfoRunnable(Audio358323 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		
		this.activity.trackInfoArtist = "";

		this.activity.trackInfoAlbum = "";

		this.activity.trackInfoYear = "";
		
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.description;
		
		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
	}
}
