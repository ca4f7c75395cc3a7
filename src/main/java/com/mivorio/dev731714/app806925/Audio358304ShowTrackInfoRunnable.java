package com.mivorio.dev731714.app806925;

final class Audio358304ShowTrackInfoRunnable implements Runnable {
    final Audio358304 this$0;
    final AudioItem val$a;

    Audio358304ShowTrackInfoRunnable(Audio358304 audio358304, AudioItem audioitem) {
        this$0 = audio358304;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Dialog 2 is shown after showingTrackInfo is set, as in the track-info path.
        this$0.showDialog(2);
    }
}
