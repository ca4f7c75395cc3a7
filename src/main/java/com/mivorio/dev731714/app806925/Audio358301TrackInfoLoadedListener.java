/*
 * When track info arrives for an item, removes dialog 3, clears the activity's pending fetch
 * fields, copies the item's title and description together with the response's artist, album and
 * year into the activity's track-info fields, and then shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358301TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio358301 audio;

    Audio358301TrackInfoLoadedListener(Audio358301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo response) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        if (response != null) {
            audio.trackInfoArtist = response.artist;
            audio.trackInfoAlbum = response.album;
            audio.trackInfoYear = response.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
