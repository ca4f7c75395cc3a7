package com.mivorio.dev731714.app806925;

final class ShowTrackInfoTask implements Runnable {

    final Audio358349 owner;
    final AudioItem item;

	ShowTrackInfoTask(Audio358349 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
    	this.owner.removeDialog(3);
		Audio358349.access$5300(this.owner);
		Audio358349.access$5500(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Audio358349.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
