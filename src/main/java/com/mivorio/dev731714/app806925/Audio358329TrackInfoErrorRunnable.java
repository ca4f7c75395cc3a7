/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string; no
 * other owner state changes.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358329TrackInfoErrorRunnable implements Runnable {
	final Audio358329 owner;
    
	Audio358329TrackInfoErrorRunnable(Audio358329 audio358329)
    {
		owner = audio358329;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
