/*
 * Fallback runnable for one item. It removes dialog 3, clears trackInfoTask and pendingTrackItem,
 * and sets the title and description from the item. It then blanks the other text fields and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358349ShowTrackInfoTask implements Runnable {

    final Audio358349 owner;
    final AudioItem item;

	Audio358349ShowTrackInfoTask(Audio358349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
    	this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
