package com.mivorio.dev731714.app806925;

/**
 * A fallback that shows dialog 2 with only the item's title and description, and every other field
 * blank.
 */
final class Audio358318$18
    implements Runnable
{
    final Audio358318 this$0;
    final AudioItem val$item;

    Audio358318$18(Audio358318 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio358318.access$5300(this$0);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are filled
        // in.
        Audio358318.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio358318.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
