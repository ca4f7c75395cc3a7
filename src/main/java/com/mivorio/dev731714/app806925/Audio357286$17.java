package com.mivorio.dev731714.app806925;

final class Audio357286$17 implements TrackInfoListener {
    final Audio357286 audio;
    final AudioItem item;

    Audio357286$17(Audio357286 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The track dialog opens even when info is null, with artist, album and year set to empty
     * strings. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {

        this.audio.removeDialog(3);
        Audio357286.access$5300(this.audio);
        this.audio.trackLocation = this.item.location;
        if (null != info) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // Genre is cleared even when info is present.
        this.audio.trackGenre = "";
        this.audio.trackDescription = this.item.description;
        Audio357286.access$5100(this.audio);
        // Set only after every track field has been filled.
        this.audio.trackInfoReady = true;
        Audio357286.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
