/*
 * Removes dialog 3 and shows a long toast, where the duration value 1 is Toast.LENGTH_LONG, saying
 * track info is unavailable.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358322TrackInfoErrorRunnable implements Runnable
{

	@Override
	public final void run() {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
}

Audio358322TrackInfoErrorRunnable(Audio358322 audio)
{
	this.audio = audio;
}

final Audio358322 audio;
}
