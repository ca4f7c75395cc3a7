/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be got.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357290TrackInfoErrorRunnable implements Runnable {
	final Audio357290 owner;
    Audio357290TrackInfoErrorRunnable(final Audio357290 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
