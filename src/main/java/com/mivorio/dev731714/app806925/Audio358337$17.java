package com.mivorio.dev731714.app806925;

final class Audio358337$17 implements TrackInfoListener {
    final Audio358337 activity;
    final AudioItem item;

    Audio358337$17(Audio358337 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed and all fields are reset before the new values are filled in. A null
        // result blanks artist, album and year, so values from an earlier track never show. The
        // fields are set before the views are updated and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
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
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
