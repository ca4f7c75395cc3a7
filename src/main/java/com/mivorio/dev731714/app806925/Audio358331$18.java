package com.mivorio.dev731714.app806925;

final class Audio358331$18
implements Runnable {
    final Audio358331 this$0;
    final AudioItem item;

    Audio358331$18(Audio358331 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio358331.access$5300(this.this$0);
        Audio358331.access$5500(this.this$0);
        this.this$0.editTrackFile = this.item.file;
        this.this$0.editTrackTitle = "";
        this.this$0.editTrackArtist = "";
        this.this$0.editTrackAlbum = "";
        this.this$0.editTrackDescription = "";
        this.this$0.editTrackType = this.item.type;
        Audio358331.access$5100(this.this$0);
        this.this$0.editingTrack = true;
        this.this$0.showDialog(2);
    }
}
