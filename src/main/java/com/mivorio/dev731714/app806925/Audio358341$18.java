package com.mivorio.dev731714.app806925;

final class Audio358341$18 implements Runnable {
    final Audio358341 owner;
    final AudioItem item;

    Audio358341$18(Audio358341 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the no-result case in Audio358341$17, but prepareTrackInfoDialog runs
        // here before the fields are filled rather than after.
        owner.removeDialog(3);
        Audio358341.clearTrackInfo(owner);
        Audio358341.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio358341.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
