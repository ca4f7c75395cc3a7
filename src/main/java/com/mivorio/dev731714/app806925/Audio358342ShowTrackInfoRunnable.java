/*
 * Opens dialog 2 for one item using only its title and description. It first removes dialog 3 and
 * clears metadataTask and pendingItem. Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev731714.app806925;

final class Audio358342ShowTrackInfoRunnable
	  implements Runnable
	{

	  Audio358342ShowTrackInfoRunnable(Audio358342 activity, AudioItem item)
	  {
		  this.activity = activity;
		  this.item = item;
	  }


	  @Override
	  public final void run()
	  {
	    // Fills the same fields as a null lookup result.
	    activity.removeDialog(3);
	    activity.metadataTask = null;
	    activity.pendingItem = null;
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	  }
	
	/**
	 * Both fields are final and are set once by the constructor.
	 */
	private final Audio358342 activity;
	private final AudioItem item;
}
