package com.mivorio.dev731714.app806925;

final class Audio358337TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358337 activity;
    final AudioItem item;

    Audio358337TrackInfoLoadedListener(Audio358337 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed and the pending lookup cleared before the new values are filled in. A
        // null result blanks artist, album and year, so values from an earlier track never show.
        // The fields are set before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.loadTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
