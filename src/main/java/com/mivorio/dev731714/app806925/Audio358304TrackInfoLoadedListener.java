package com.mivorio.dev731714.app806925;

final class Audio358304TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358304 this$0;
    final AudioItem val$a;

    Audio358304TrackInfoLoadedListener(Audio358304 audio358304, AudioItem audioitem) {
        this$0 = audio358304;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result clears the fields to empty strings, so nothing from an earlier track
        // remains.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, even when track info is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set only after every info field has been filled.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
