/*
 * Opens dialog 2 for one item on Audio358354 without fetched tags. It closes dialog 3, clears
 * currentTask and pendingItem, and fills the info fields from the item's title and description.
 */
package com.mivorio.dev731714.app806925;

final class Audio358354ShowTrackInfoRunnable implements Runnable {

        final Audio358354 activity;
        final AudioItem item;

        Audio358354ShowTrackInfoRunnable(Audio358354 outer0, AudioItem item) {
            this.activity = outer0;
            this.item = item;
        }

        @Override
        public void run() {

            this.activity.removeDialog(3);
            this.activity.currentTask = null;
            this.activity.pendingItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // Artist, album, year and shoutcast are blanked, so no value from a previously shown
            // track remains.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;

            // The scroll position restarts at the top for every track shown.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
