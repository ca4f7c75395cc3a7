/*
 * Runnable that resets the pending request and the track-info fields of Audio358301 for one
 * AudioItem before opening dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio358301ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio358301 audio;

    Audio358301ShowTrackInfoRunnable(Audio358301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // pendingTask and pendingTrackItem are both cleared, so no request stays recorded.
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
