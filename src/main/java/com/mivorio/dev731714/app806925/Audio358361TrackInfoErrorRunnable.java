/*
 * Closes dialog 3 on Audio358361 and reports the failure with the unable_to_get_track_info long
 * toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358361TrackInfoErrorRunnable implements Runnable {
	final Audio358361 activity;
	Audio358361TrackInfoErrorRunnable(Audio358361 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
