package com.mivorio.dev731714.app806925;

final class Audio357293$18 implements Runnable
{
    final Audio357293 outer;
    final AudioItem item;
    Audio357293$18(final Audio357293 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only title and description, clearing artist, album, genre and comment so
     * no earlier values remain.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio357293.access$5300(outer);
        Audio357293.access$5500(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio357293.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
