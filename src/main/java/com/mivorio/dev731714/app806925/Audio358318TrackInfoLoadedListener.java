package com.mivorio.dev731714.app806925;

/**
 * Fills the outer activity's track-info fields for one item and then shows dialog 2.
 */
final class Audio358318TrackInfoLoadedListener
    implements TrackInfoListener
{
    final Audio358318 this$0;
    final AudioItem val$item;

    Audio358318TrackInfoLoadedListener(Audio358318 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.activeTask = null;
        this$0.pendingItem = null;
        // The title and description always come from the item, not from the lookup.
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings are used rather than null when no track info was found.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // All fields are set before showDialog, so the dialog reads complete data.
        this$0.showDialog(2);
    }
}
