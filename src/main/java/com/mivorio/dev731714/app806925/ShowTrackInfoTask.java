package com.mivorio.dev731714.app806925;

/**
 * Shows the info dialog with only title and location. Unlike PlaylistInfoCallback, it calls
 * prepareTrackInfoDialog before filling the fields.
 */
final class ShowTrackInfoTask implements Runnable {

    ShowTrackInfoTask(Audio358332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        audio.updateTrackInfoViews();
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }

    final Audio358332 audio;
    final AudioItem item;
}
