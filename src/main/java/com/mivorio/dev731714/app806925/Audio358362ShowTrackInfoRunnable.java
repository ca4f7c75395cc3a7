/*
 * Opens the track info dialog for one item on Audio358362 using only text from the item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358362ShowTrackInfoRunnable implements Runnable {

    final Audio358362 audio;

    final AudioItem item;

    Audio358362ShowTrackInfoRunnable(Audio358362 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows dialog 2 with just the item's title and description. Every other field
     * is blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // The task and pending item are cleared first, so the activity no longer points at a fetch
        // when the dialog opens.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The stored scroll offset is reset to 0 for the newly shown item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
