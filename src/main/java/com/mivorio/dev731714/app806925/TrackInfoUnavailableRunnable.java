/*
 * Removes dialog 3 from the given Audio358353 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
	final Audio358353 audio;

	TrackInfoUnavailableRunnable(Audio358353 a)
	{
		audio = a;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
