package com.mivorio.dev731714.app806925;

final class Audio358304$17 implements TrackInfoListener {
    final Audio358304 this$0;
    final AudioItem val$a;

    Audio358304$17(Audio358304 audio358304, AudioItem audioitem) {
        this$0 = audio358304;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        Audio358304.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // A null result clears the fields to empty strings, so nothing from an earlier track
        // remains.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared, even when track info is present.
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Audio358304.access$5100(this$0);
        // hasTrackInfo is set only after every info field has been filled.
        this$0.hasTrackInfo = true;
        Audio358304.access$5500(this$0);
        this$0.showDialog(2);
    }
}
