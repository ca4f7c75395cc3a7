/*
 * Runs when track information cannot be fetched: it closes the owner's dialog 3 and shows a long
 * toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358355ErrorRunnable implements Runnable {
	final Audio358355 owner;
	
	Audio358355ErrorRunnable(Audio358355 owner0) {
		owner = owner0;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
