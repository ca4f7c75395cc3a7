/*
 * Runnable that closes dialog 3, clears the pending track-info task and item, fills the title and
 * description from the item, blanks artist, album, year and shoutcast, resets the scroll to the
 * top and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows the info dialog with only title and description.
 */
final class ShowTrackInfoTask implements Runnable {

    ShowTrackInfoTask(Audio358332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio358332 audio;
    final AudioItem item;
}
