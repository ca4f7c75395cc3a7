package com.mivorio.dev731714.app806925;

final class Audio357293$17 implements TrackInfoListener
{
    final Audio357293 outer;
    final AudioItem item;
    Audio357293$17(final Audio357293 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Every info field is assigned before showDialog(2), so no value from an earlier track
     * remains. A null trackInfo leaves artist, album and genre empty.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio357293.access$5300(outer);
        outer.infoTitle = item.title;
        if (null != trackInfo) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio357293.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio357293.access$5500(outer);
        outer.showDialog(2);
    }
}
