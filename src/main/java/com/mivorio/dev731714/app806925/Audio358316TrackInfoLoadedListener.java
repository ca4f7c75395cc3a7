/*
 * Listener that takes a fetched TrackInfo for one item and fills the owner's track info fields
 * before opening dialog 2. Title and description come from the item, while artist, album and year
 * come from the TrackInfo when it is present.
 */
package com.mivorio.dev731714.app806925;

final class Audio358316TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358316 owner;
    final AudioItem item;

    Audio358316TrackInfoLoadedListener(Audio358316 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
