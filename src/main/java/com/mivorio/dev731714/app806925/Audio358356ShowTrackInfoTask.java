package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the title and description, after stopping and resetting any fetch in
 * progress.
 */
final class Audio358356ShowTrackInfoTask implements Runnable
{
	final Audio358356 audio;
	final AudioItem item;

    Audio358356ShowTrackInfoTask(Audio358356 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog(2);
    }
}
