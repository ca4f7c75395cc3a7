package com.mivorio.dev731714.app806925;

final class Audio358363$17 implements TrackInfoListener {
    final Audio358363 audio;
    final AudioItem item;

    Audio358363$17(Audio358363 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        Audio358363.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio358363.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio358363.access$5500(audio);
        audio.showDialog(2);
    }
}
