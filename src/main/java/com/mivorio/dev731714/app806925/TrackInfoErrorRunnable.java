/*
 * Runnable that removes dialog 3 from the owner and shows unable_to_get_track_info as a long
 * toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio358348 owner;

	TrackInfoErrorRunnable(final Audio358348 owner) {
	    this.owner = owner;
    }

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
