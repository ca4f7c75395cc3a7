package com.mivorio.dev731714.app806925;

final class Audio358305$17 implements TrackInfoListener {
    final Audio358305 this$0;
    final AudioItem val$item;

    Audio358305$17(Audio358305 activity, AudioItem item) {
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
        Audio358305.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoDetails = "";
        this$0.infoUrl = val$item.url;
        Audio358305.access$5100(this$0);
        this$0.infoDialogShown = true;
        Audio358305.access$5500(this$0);
        this$0.showDialog(2);
    }
}
