package com.mivorio.dev731714.app806925;

final class Audio357286$18 implements Runnable {
    final Audio357286 audio;
    final AudioItem item;

    Audio357286$18(Audio357286 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track dialog without fetched details. Artist, album, year and genre are empty;
     * only location and description come from the item. access$5500 runs before the fields are
     * set, unlike in Audio357286$17.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio357286.access$5300(this.audio);
        Audio357286.access$5500(this.audio);
        this.audio.trackLocation = this.item.location;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackGenre = "";
        this.audio.trackDescription = this.item.description;
        Audio357286.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
