/*
 * Runs when a track info lookup for one item finishes. It removes dialog 3, clears pendingTask and
 * pendingTrackItem, writes the item's title and description and the TrackInfo's artist, album and
 * year into the owner, then opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows the track info dialog with the info that was found, or with empty fields if there is none
 */
final class Audio358326TrackInfoLoadedListener
    implements TrackInfoListener {
    final Audio358326 owner;
    final AudioItem item;

    Audio358326TrackInfoLoadedListener(Audio358326 player, AudioItem audioitem) {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks these three fields instead of keeping the previous item's
        // values.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
