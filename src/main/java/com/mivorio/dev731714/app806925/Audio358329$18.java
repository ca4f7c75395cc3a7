package com.mivorio.dev731714.app806925;

final class Audio358329$18 implements Runnable {
	final Audio358329 owner;
	final AudioItem item;

	Audio358329$18(Audio358329 audio358329, AudioItem item)
    {
		owner = audio358329;
		this.item = item;
    }

	@Override
	public final void run() {
		// Shows only the item's title and description. Artist, album, year and the shoutcast field
		// are blank.
		owner.removeDialog(3);
		Audio358329.access$5300(owner);
		Audio358329.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio358329.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
