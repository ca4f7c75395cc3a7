/*
 * Receives fetched tags for one item on Audio358354 and shows them in dialog 2. Dialog 3 is closed
 * and currentTask and pendingItem are cleared before any field is set.
 */
package com.mivorio.dev731714.app806925;

final class Audio358354TrackInfoLoadedListener implements TrackInfoListener {

        final Audio358354 activity;
        final AudioItem item;

        Audio358354TrackInfoLoadedListener(Audio358354 outer0, AudioItem item) {
            this.activity = outer0;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo ti) {

            this.activity.removeDialog(3);
            this.activity.currentTask = null;
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // With a null ti, artist, album and year become empty strings instead of keeping an
            // earlier track's values. The title is taken from the item in both cases.
            if (ti != null) {
                this.activity.trackInfoArtist = ti.artist;
                this.activity.trackInfoAlbum = ti.album;
                this.activity.trackInfoYear = ti.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // The shoutcast field is always blank here. The description comes from the item, and
            // the scroll position restarts at zero.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;

            this.activity.showDialog(2);
        }
    }
