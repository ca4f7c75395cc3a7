package com.mivorio.dev731714.app806925;

final class Audio358354ShowTrackInfoRunnable implements Runnable {

        final Audio358354 this$0;
        final AudioItem item;

        Audio358354ShowTrackInfoRunnable(Audio358354 outer0, AudioItem item) {
            this.this$0 = outer0;
            this.item = item;
        }

        @Override
        public void run() {

            // This is the same display path as the metadata callback, without a lookup result:
            // only title and description are filled in.
            this.this$0.removeDialog(3);
            this.this$0.currentTask = null;
            this.this$0.pendingItem = null;
            this.this$0.trackInfoTitle = this.item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.item.description;

            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
