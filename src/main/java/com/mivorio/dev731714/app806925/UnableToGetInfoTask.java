/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

    final Audio358349 owner;
	UnableToGetInfoTask(Audio358349 owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
