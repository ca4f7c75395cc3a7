/*
 * TrackInfoListener bound to an Audio358331 screen and one AudioItem. When track info arrives, it
 * clears the screen's pending fetch, writes title, artist, album, year and description into the
 * track info fields and shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358331TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio358331 activity;
    final AudioItem item;

    Audio358331TrackInfoLoadedListener(Audio358331 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens. A null trackInfo starts artist, album and year
     * empty. The Shoutcast field always starts empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        // As in the fallback runnable, the title comes from the item's uri, and only artist, album
        // and year come from trackInfo.
        this.activity.trackInfoTitle = this.item.uri;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resetting the scroll offset drops any offset left by an earlier track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
