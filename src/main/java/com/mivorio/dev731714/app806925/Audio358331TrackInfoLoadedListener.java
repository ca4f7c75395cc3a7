package com.mivorio.dev731714.app806925;

final class Audio358331TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio358331 this$0;
    final AudioItem item;

    Audio358331TrackInfoLoadedListener(Audio358331 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens. A null trackInfo starts artist, album and year
     * empty. The Shoutcast field always starts empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.item.uri;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = String.valueOf(this.item.type);
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
