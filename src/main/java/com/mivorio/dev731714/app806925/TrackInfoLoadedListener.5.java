package com.mivorio.dev731714.app806925;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio358353 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio358353 a, AudioItem i)
	{
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// When info is null, artist, album and year are blanked. The Shoutcast text is cleared
		// either way.
		if(info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here the reset runs after showingTrackInfo is set; ShowTrackInfoRunnable resets before
		// setting it.
		audio.resetTrackInfoState();
		audio.showDialog(2);
	}
}
