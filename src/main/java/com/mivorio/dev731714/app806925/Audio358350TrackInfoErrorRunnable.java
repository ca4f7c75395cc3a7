/*
 * Failure path that has no item. It removes dialog 3 and then shows the unable-to-get-track-info
 * message as a long toast; no track field changes.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358350TrackInfoErrorRunnable implements Runnable {
	final Audio358350 audio;

	Audio358350TrackInfoErrorRunnable(Audio358350 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
