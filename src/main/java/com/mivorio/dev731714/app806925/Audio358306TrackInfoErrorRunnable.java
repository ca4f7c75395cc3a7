/*
 * After a failed track-info lookup, removes dialog 3 from Audio358306 and shows
 * unable_to_get_track_info as a toast. Its duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358306TrackInfoErrorRunnable implements Runnable
{
	final Audio358306 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, com.mivorio.dev731714.app806925.R.string.unable_to_get_track_info, 1).show();
	}

	Audio358306TrackInfoErrorRunnable(Audio358306 audio358306)
	{
		outer = audio358306;
	}
}
