package com.mivorio.dev731714.app806925;

final class  Audio358365ShowTrackInfoRunnable
        implements Runnable
{
    final Audio358365 this$0;
    final AudioItem val$item;

    Audio358365ShowTrackInfoRunnable(Audio358365 audio358365, AudioItem audioitem)
    {
        this$0 = audio358365;
        val$item = audioitem;


    }

    /**
     * Shows dialog 2 with only the item's title and description, the same as a null result in the
     * loaded listener.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
