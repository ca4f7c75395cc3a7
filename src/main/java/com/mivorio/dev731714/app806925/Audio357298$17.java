package com.mivorio.dev731714.app806925;

final class Audio357298$17
        implements TrackInfoListener {
    Audio357298$17(Audio357298 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed and all track fields reset before filling, so nothing from an
        // earlier track carries over into dialog 2.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoView();
        this.outer.showDialog(2);
    }

    final Audio357298 outer;
    final AudioItem item;
}
