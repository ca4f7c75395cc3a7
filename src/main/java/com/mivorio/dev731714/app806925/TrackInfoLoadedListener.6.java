package com.mivorio.dev731714.app806925;

final class TrackInfoLoadedListener implements
        TrackInfoListener {
    final Audio358359 c;
    final AudioItem selectedItemClone;

    TrackInfoLoadedListener(Audio358359 activity, AudioItem item) {
        c = activity;
        selectedItemClone = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        c.removeDialog(3);
        Audio358359.accessHideLoadingIndicator(c);
        c.trackInfoTitle = selectedItemClone.title;
        // With no track info, artist, album and year are blanked so the previous track's values
        // are not shown.
        if (trackInfo != null) {
            c.trackInfoArtist = trackInfo.artist;
            c.trackInfoAlbum = trackInfo.album;
            c.trackInfoYear = trackInfo.year;
        } else {
            c.trackInfoArtist = "";
            c.trackInfoAlbum = "";
            c.trackInfoYear = "";
        }
        c.trackInfoShoutcast = "";
        c.trackInfoDescription = selectedItemClone.description;
        Audio358359.accessUpdateTrackInfoLabels(c);
        c.showingTrackInfo = true;
        Audio358359.accessResetTrackInfoView(c);
        // Labels are filled and the view reset before the dialog opens.
        c.showDialog(2);
    }
}
