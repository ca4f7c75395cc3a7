package com.mivorio.dev731714.app806925;

final class Audio358304$18 implements Runnable {
    final Audio358304 this$0;
    final AudioItem val$a;

    Audio358304$18(Audio358304 audio358304, AudioItem audioitem) {
        this$0 = audio358304;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio358304.access$5300(this$0);
        Audio358304.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Audio358304.access$5100(this$0);
        this$0.hasTrackInfo = true;
        // Dialog 2 is shown after hasTrackInfo is set, as in the track-info path.
        this$0.showDialog(2);
    }
}
