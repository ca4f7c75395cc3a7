/*
 * Ends a failed track-info request on Audio358352 by closing dialog 3 and showing the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358352TrackInfoErrorRunnable implements Runnable {

	final Audio358352 activity;
	
	Audio358352TrackInfoErrorRunnable(final  Audio358352 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
