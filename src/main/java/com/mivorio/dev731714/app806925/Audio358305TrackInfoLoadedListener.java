package com.mivorio.dev731714.app806925;

final class Audio358305TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358305 this$0;
    final AudioItem val$item;

    Audio358305TrackInfoLoadedListener(Audio358305 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    /**
     * Closes dialog 3, fills the info fields, then shows dialog 2. A null trackInfo sets artist,
     * album and year to empty strings, so none of them is left null.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
