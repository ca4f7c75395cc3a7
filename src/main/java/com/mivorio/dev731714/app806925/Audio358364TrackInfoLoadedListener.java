package com.mivorio.dev731714.app806925;

// Referenced classes of package com.mivorio.dev731714.app806925:
//            Audio358364, AudioItem, TrackInfo

final class Audio358364TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio358364TrackInfoLoadedListener(Audio358364 audio358364, AudioItem audioitem)
    {
        audio = audio358364;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before filling the fields that dialog 2 shows.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked. The title and description always
        // come from the item.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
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
