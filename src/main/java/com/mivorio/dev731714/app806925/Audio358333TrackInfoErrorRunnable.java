/*
 * When run, closes dialog 3 on its Audio358333 activity and shows a long toast saying track info
 * could not be fetched; no track info fields change.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358333TrackInfoErrorRunnable implements Runnable {
	
	final Audio358333 activity;

	Audio358333TrackInfoErrorRunnable(Audio358333 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
