package com.mivorio.dev731714.app806925;

final class Audio358319TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358319 owner;
    final AudioItem item;

    Audio358319TrackInfoLoadedListener(Audio358319 item, AudioItem paramString1) {
        owner = item;

        this.item = paramString1;
    }

    /**
     * Title and description always come from the item. A null trackInfo blanks artist, album and
     * year. All fields are set before showing dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
