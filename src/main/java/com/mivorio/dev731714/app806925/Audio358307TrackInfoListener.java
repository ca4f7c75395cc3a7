/*
 * Fills the activity's track-info fields from a TrackInfo result and opens dialog 2, after
 * removing dialog 3 and clearing the pending fetch. Title and description come from the AudioItem.
 * Artist, album and year come from the metadata when it is present, and the Shoutcast field is
 * reset to empty.
 */
package com.mivorio.dev731714.app806925;

final class Audio358307TrackInfoListener implements TrackInfoListener {
	final Audio358307 audio;
	final AudioItem item;

	Audio358307TrackInfoListener(Audio358307 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
