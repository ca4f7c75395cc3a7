/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; trackInfoTask
 * and pendingTrackItem are not cleared here.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358323TrackInfoErrorRunnable implements Runnable {
	final Audio358323 activity;

	Audio358323TrackInfoErrorRunnable(Audio358323 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
