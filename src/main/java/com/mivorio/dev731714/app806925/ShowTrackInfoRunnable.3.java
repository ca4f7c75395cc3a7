package com.mivorio.dev731714.app806925;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio358353 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio358353 a, AudioItem i)
	{
		audio = a;
		item = i;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoState();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
