package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the item's title and description. The other info fields are blanked to
 * empty strings, as in the null trackInfo case.
 */
final class Audio358305ShowTrackInfoRunnable implements Runnable {
    final Audio358305 this$0;
    final AudioItem val$item;

    Audio358305ShowTrackInfoRunnable(Audio358305 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
