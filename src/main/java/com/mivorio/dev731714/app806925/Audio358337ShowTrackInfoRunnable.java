/*
 * Runnable bound to one Audio358337 activity and one item; when run, it clears the activity's
 * loadTask and pendingItem, fills the track info fields and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358337ShowTrackInfoRunnable implements Runnable {
    final Audio358337 activity;
    final AudioItem item;

    Audio358337ShowTrackInfoRunnable(Audio358337 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is a fallback that shows only the item's title and description, with every
        // looked-up field blank.
        this.activity.removeDialog(3);
        // Both references are cleared so that, once the dialog shows, the activity holds no lookup
        // for this item.
        this.activity.loadTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top, not where an earlier item's info was left.
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
