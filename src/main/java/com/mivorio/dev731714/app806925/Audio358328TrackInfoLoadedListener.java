/*
 * Completes a track info lookup for one item. It removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, fills the owner's fields from the item and the TrackInfo, and opens dialog 2
 * with the scroll reset to 0.
 */
package com.mivorio.dev731714.app806925;

final class Audio358328TrackInfoLoadedListener implements TrackInfoListener 
{

	final Audio358328 owner;

	final AudioItem item;

	Audio358328TrackInfoLoadedListener(final Audio358328 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

     @Override
     public final void onTrackInfo(TrackInfo trackInfo) 
     {	
        owner.removeDialog(3);	
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Without a TrackInfo the artist, album and year fields become empty strings.
        if (trackInfo != null) 
        {
           owner.trackInfoArtist = trackInfo.artist;
           owner.trackInfoAlbum = trackInfo.album;
           owner.trackInfoYear = trackInfo.year;
        } else 
        {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
     }

}
