/*
 * Holds only its owner screen. Running it reports with a toast that track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358312TrackInfoErrorRunnable
        implements Runnable {
	final Audio358312 owner;

	Audio358312TrackInfoErrorRunnable(Audio358312 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
