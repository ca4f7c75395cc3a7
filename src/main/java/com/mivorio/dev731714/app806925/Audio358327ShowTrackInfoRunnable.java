/*
 * Runnable holding an Audio358327 screen and an AudioItem, whose run writes the item's title and
 * description into the screen's track info fields, resets the rest and then shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 without lookup data, using the item's title and description and blank artist,
 * album and year.
 */
final class Audio358327ShowTrackInfoRunnable implements Runnable {
    final Audio358327 audio;
    final AudioItem item;

    Audio358327ShowTrackInfoRunnable(Audio358327 Audio358327, AudioItem audioItem) {
        this.audio = Audio358327;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // On this screen the pending fetch is held in metadataTask, and it is nulled together with
        // pendingItem before any field is written.
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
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
