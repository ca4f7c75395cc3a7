/*
 * Removes dialog 3 from the stored activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358320TrackInfoErrorRunnable implements Runnable {
	final Audio358320 activity;

	Audio358320TrackInfoErrorRunnable(Audio358320 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
