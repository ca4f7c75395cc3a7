package com.mivorio.dev731714.app806925;

// Referenced classes of package com.mivorio.dev731714.app806925:
//            Audio358364, AudioItem, TrackInfo

final class Audio358364$17
    implements TrackInfoListener
{

    Audio358364$17(Audio358364 audio358364, AudioItem audioitem)
    {
        audio = audio358364;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before filling the fields that dialog 2 shows.
        audio.removeDialog(3);
        Audio358364.access$5300(audio);
        audio.infoTitle = item.title;
        // With no track info, artist, album and details are blanked. The title and location always
        // come from the item.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoDetails = trackinfo.details;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoDetails = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.location;
        Audio358364.access$5100(audio);
        // Set before showDialog(2), so the dialog finds the fields ready.
        audio.trackInfoReady = true;
        Audio358364.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio358364 audio;
    final AudioItem item;
}
