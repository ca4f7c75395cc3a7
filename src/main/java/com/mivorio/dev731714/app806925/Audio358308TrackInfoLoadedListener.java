/*
 * Receives one item's lookup result and fills the activity's track-info fields before opening
 * dialog 2. Title and description always come from the item; only artist, album and year come from
 * the result.
 */
package com.mivorio.dev731714.app806925;

final class Audio358308TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358308 activity;
    final AudioItem item;

    Audio358308TrackInfoLoadedListener(Audio358308 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;

        // A null result writes empty strings rather than null, so values left from an earlier
        // track are overwritten.
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Shoutcast is cleared on both paths.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
