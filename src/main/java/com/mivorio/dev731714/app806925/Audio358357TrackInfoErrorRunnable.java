/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast. The activity's
 * track info fields, task and pending item are left unchanged.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358357TrackInfoErrorRunnable implements Runnable {
	
	private final Audio358357 activity;
	
	Audio358357TrackInfoErrorRunnable(Audio358357 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
};
