package com.mivorio.dev731714.app806925;

final class Audio357286ShowTrackInfoRunnable implements Runnable {
    final Audio357286 audio;
    final AudioItem item;

    Audio357286ShowTrackInfoRunnable(Audio357286 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track dialog without fetched details. Artist, album, year and Shoutcast are empty;
     * only location and description come from the item.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.uri;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
