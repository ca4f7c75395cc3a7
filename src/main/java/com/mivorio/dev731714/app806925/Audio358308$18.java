package com.mivorio.dev731714.app806925;

final class Audio358308$18 implements Runnable {
    final Audio358308 this$0;
    final AudioItem item;

    Audio358308$18(Audio358308 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio358308.access$5300(this.this$0);
        Audio358308.access$5500(this.this$0);
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        Audio358308.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
