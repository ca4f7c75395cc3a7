package com.mivorio.dev731714.app806925;

/**
 * Gives the same fields as TrackInfoLoadedListener does with null info. The difference is that
 * progress is dismissed before the fields are filled.
 */
final class FallbackTrackInfoRunnable implements Runnable {

    final Audio357295 activity;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio357295 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.dismissTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
