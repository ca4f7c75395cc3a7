package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the item's title and URL. The other info fields are blanked to empty
 * strings, as in the null trackInfo case.
 */
final class Audio358305$18 implements Runnable {
    final Audio358305 this$0;
    final AudioItem val$item;

    Audio358305$18(Audio358305 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        Audio358305.access$5300(this$0);
        Audio358305.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoDetails = "";
        this$0.infoUrl = val$item.url;
        Audio358305.access$5100(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
