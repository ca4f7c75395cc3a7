package com.mivorio.dev731714.app806925;

/**
 * Shows only the item's own title and description. Unlike TrackInfoDisplayListener, it calls
 * resetTrackInfo before setting the fields.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio357291 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio357291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio357291.hideTrackInfoProgress(activity);
        Audio357291.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357291.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
