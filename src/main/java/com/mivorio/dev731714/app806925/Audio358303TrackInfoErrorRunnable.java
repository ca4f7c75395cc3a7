/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358303TrackInfoErrorRunnable implements Runnable {
	private final Audio358303 owner;

	public Audio358303TrackInfoErrorRunnable(Audio358303 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);	
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
