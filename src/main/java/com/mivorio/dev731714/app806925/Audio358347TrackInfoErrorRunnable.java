/*
 * Removes dialog 3 from Audio358347 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358347TrackInfoErrorRunnable implements Runnable {
	final Audio358347 activity;

	Audio358347TrackInfoErrorRunnable(Audio358347 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
