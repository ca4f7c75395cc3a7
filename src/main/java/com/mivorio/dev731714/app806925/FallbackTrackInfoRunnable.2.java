package com.mivorio.dev731714.app806925;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio358359 c;
    final AudioItem selectedItem;

    FallbackTrackInfoRunnable(Audio358359 activity, AudioItem item) {
        c = activity;
        selectedItem = item;
    }

    @Override
    public final void run() {
        // Shows only title and description with every metadata field blank. The view is reset
        // before the labels are updated, unlike TrackInfoLoadedListener.
        c.removeDialog(3);
        Audio358359.accessHideLoadingIndicator(c);
        Audio358359.accessResetTrackInfoView(c);
        c.trackInfoTitle = selectedItem.title;
        c.trackInfoArtist = "";
        c.trackInfoAlbum = "";
        c.trackInfoYear = "";
        c.trackInfoShoutcast = "";
        c.trackInfoDescription = selectedItem.description;
        Audio358359.accessUpdateTrackInfoLabels(c);
        c.showingTrackInfo = true;
        c.showDialog(2);
    }
}
