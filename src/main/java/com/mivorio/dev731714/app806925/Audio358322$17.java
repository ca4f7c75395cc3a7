package com.mivorio.dev731714.app806925;

final class Audio358322$17 implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Artist, album and year are cleared when no info arrives, so values from an earlier track
		// do not remain. Title and description always come from the item.
		audio.removeDialog(3);
		Audio358322.access$5300(audio);
		audio.trackTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio358322.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio358322.access$5500(audio);
		audio.showDialog(2);
	}

	Audio358322$17(Audio358322 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	final Audio358322 audio;
	final AudioItem item;
}
