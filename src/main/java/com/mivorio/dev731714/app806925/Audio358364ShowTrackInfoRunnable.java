package com.mivorio.dev731714.app806925;

// Referenced classes of package com.mivorio.dev731714.app806925:
//            Audio358364, AudioItem

final class Audio358364ShowTrackInfoRunnable
    implements Runnable
{

    Audio358364ShowTrackInfoRunnable(Audio358364 audio358364, AudioItem audioitem)
    {
        audio = audio358364;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description; the other fields are blanked.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog finds the fields ready.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio358364 audio;
    final AudioItem item;
}
