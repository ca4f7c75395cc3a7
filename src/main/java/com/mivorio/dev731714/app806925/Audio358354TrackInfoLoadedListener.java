package com.mivorio.dev731714.app806925;

final class Audio358354TrackInfoLoadedListener implements TrackInfoListener {

        final Audio358354 this$0;
        final AudioItem item;

        Audio358354TrackInfoLoadedListener(Audio358354 outer0, AudioItem item) {
            this.this$0 = outer0;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo ti) {

            // Dialog 3 is removed before dialog 2 is shown.
            this.this$0.removeDialog(3);
            this.this$0.currentTask = null;
            this.this$0.pendingItem = null;
            this.this$0.trackInfoTitle = this.item.title;
            // A null result clears artist, album and year so the previous track's values do not
            // remain. Title and description always come from the item.
            if (ti != null) {
                this.this$0.trackInfoArtist = ti.artist;
                this.this$0.trackInfoAlbum = ti.album;
                this.this$0.trackInfoYear = ti.year;
            } else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.item.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;

            this.this$0.showDialog(2);
        }
    }
