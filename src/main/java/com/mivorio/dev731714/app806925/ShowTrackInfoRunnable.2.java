package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the item's title and description. initTrackInfoList runs before the
 * fields are set here.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio358301 audio;

    ShowTrackInfoRunnable(Audio358301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.initTrackInfoList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoIcon();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
