/*
 * When a track-info lookup fails, removes dialog 3 from Audio357296 and shows
 * unable_to_get_track_info in a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357296TrackInfoErrorRunnable implements Runnable {
	final Audio357296 audio;

	Audio357296TrackInfoErrorRunnable(Audio357296 foo) {
		audio = foo;
	}

	@Override
	public final void run() {
		// Couldn't get track info; show generic message
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
