package com.mivorio.dev731714.app806925;

final class Audio358342TrackInfoLoadedListener
	  implements TrackInfoListener
	{

	  Audio358342TrackInfoLoadedListener(Audio358342 activity, AudioItem item)
	  {
		  this.activity = activity;
		  this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    // Details are rebuilt from scratch. A null trackInfo gives empty artist, album and year,
	    // while title and description always come from the item. Dialog 2 opens after the
	    // fields are filled.
	    activity.removeDialog(3);
	    activity.metadataTask = null;
	    activity.pendingItem = null;
	    activity.trackInfoTitle = item.title;
	    if (trackInfo == null)
	    {
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	    }
	    else
	    {
	      activity.trackInfoArtist = trackInfo.artist;
	      activity.trackInfoAlbum = trackInfo.album;
	      activity.trackInfoYear = trackInfo.year;
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	  }
	
	private final Audio358342 activity;
	private final AudioItem item;
}
