package com.mivorio.dev731714.app806925;

/**
 * Fills the activity's track info fields from a lookup result, dismisses dialog 3 and shows dialog
 * 2.
 */
final class TrackInfoDisplayListener implements TrackInfoListener {

    final Audio357291 activity;
    final AudioItem item;

    TrackInfoDisplayListener(Audio357291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio357291.hideTrackInfoProgress(activity);
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from a previously shown track are
        // not kept.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio357291.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio357291.resetTrackInfo(activity);
        activity.showDialog(2);
    }
}
