package com.mivorio.dev731714.app806925;

final class Audio357293TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio357293 outer;
    final AudioItem item;
    Audio357293TrackInfoLoadedListener(final Audio357293 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Every info field is assigned before showDialog(2), so no value from an earlier track
     * remains. A null trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
