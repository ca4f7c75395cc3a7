package com.mivorio.dev731714.app806925;

/**
 * A fallback that shows dialog 2 with only the item's title and description, and every other field
 * blank.
 */
final class Audio358318ShowTrackInfoRunnable
    implements Runnable
{
    final Audio358318 this$0;
    final AudioItem val$item;

    Audio358318ShowTrackInfoRunnable(Audio358318 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.activeTask = null;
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
