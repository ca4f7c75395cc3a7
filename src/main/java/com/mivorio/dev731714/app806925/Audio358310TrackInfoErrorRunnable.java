/*
 * Failure path for Audio358310. It removes dialog 3, then shows the unable_to_get_track_info
 * message as a toast with outer as the Context.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358310TrackInfoErrorRunnable
	implements Runnable
{

	Audio358310TrackInfoErrorRunnable(Audio358310 audio358310)
	{
		outer = audio358310;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, com.mivorio.dev731714.app806925.R.string.unable_to_get_track_info, 1).show();
	}

	Audio358310 outer;
}
