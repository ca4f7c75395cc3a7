package com.mivorio.dev731714.app806925;

final class Audio358331$17
implements TrackInfoListener {
    final Audio358331 this$0;
    final AudioItem item;

    Audio358331$17(Audio358331 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens. A null trackInfo starts title, artist and album
     * empty. The description always starts empty. Unlike $18, access$5500 runs after editingTrack
     * is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio358331.access$5300(this.this$0);
        this.this$0.editTrackFile = this.item.file;
        if (trackInfo != null) {
            this.this$0.editTrackTitle = trackInfo.title;
            this.this$0.editTrackArtist = trackInfo.artist;
            this.this$0.editTrackAlbum = trackInfo.album;
        } else {
            this.this$0.editTrackTitle = "";
            this.this$0.editTrackArtist = "";
            this.this$0.editTrackAlbum = "";
        }
        this.this$0.editTrackDescription = "";
        this.this$0.editTrackType = this.item.type;
        Audio358331.access$5100(this.this$0);
        this.this$0.editingTrack = true;
        Audio358331.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
