/*
 * Does the same updates as the null-result path in Audio358366TrackInfoListener, packaged as a
 * Runnable. It removes dialog 3 and clears the pending lookup, shows the item's title and
 * description with empty artist, album, year and shoutcast fields, resets the scroll position, and
 * opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358366TrackInfoRunnable
implements Runnable {

    final AudioItem item;
    final Audio358366 audio;

    Audio358366TrackInfoRunnable(Audio358366 audio, AudioItem item)
    {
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
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
