/*
 * Closes dialog 3 on Audio358338 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358338TrackInfoErrorRunnable
			implements Runnable {
	final Audio358338 activity;

	Audio358338TrackInfoErrorRunnable(final Audio358338 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
