package com.mivorio.dev731714.app806925;

final class Audio358363$18 implements Runnable {
    final Audio358363 audio;
    final AudioItem item;

    Audio358363$18(Audio358363 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio358363.access$5300(audio);
        Audio358363.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio358363.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
