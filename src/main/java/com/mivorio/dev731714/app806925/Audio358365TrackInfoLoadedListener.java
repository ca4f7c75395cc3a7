package com.mivorio.dev731714.app806925;

final class  Audio358365TrackInfoLoadedListener
        implements TrackInfoListener
{
    final Audio358365 this$0;
    final AudioItem val$item;

    Audio358365TrackInfoLoadedListener(Audio358365 audio358365, AudioItem audioitem)
    {
        this$0 = audio358365;
        val$item = audioitem;


    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Every field is refilled, so no value from an earlier track remains.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens dialog 2, with the item's title and description and a blank
        // artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
