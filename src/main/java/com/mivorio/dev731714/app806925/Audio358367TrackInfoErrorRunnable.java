/*
 * Ends a failed track-info request on Audio358367 by closing dialog 3 and showing
 * unable_to_get_track_info. The duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358367TrackInfoErrorRunnable implements Runnable {

	final /* synthetic */ Audio358367 activity;

	Audio358367TrackInfoErrorRunnable(final Audio358367 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
