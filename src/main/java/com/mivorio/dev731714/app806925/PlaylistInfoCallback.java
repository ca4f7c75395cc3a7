package com.mivorio.dev731714.app806925;

final class PlaylistInfoCallback implements TrackInfoListener {

    PlaylistInfoCallback(Audio358332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are filled before
        // prepareTrackInfoDialog runs.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and genre left blank.
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoGenre = info.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }

        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        audio.updateTrackInfoViews();
        audio.trackInfoRequested = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio358332 audio;
    final AudioItem item;
}
