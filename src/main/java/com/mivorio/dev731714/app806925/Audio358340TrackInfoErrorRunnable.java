/*
 * Closes dialog 3 on Audio358340 and shows a long toast saying that the track information could
 * not be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358340TrackInfoErrorRunnable implements Runnable {
	final Audio358340 audio;

	Audio358340TrackInfoErrorRunnable(final Audio358340 audio1) {
		audio = audio1;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
              Toast.LENGTH_LONG).show();
	}
}
