package com.mivorio.dev731714.app806925;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast, without opening dialog 2.
 */
final class Audio358339TrackInfoErrorRunnable implements Runnable{
    final Audio358339 owner;

    Audio358339TrackInfoErrorRunnable(Audio358339 audio) {
        this.owner = audio;
    }
    
	/**
	 * Closes the fetching dialog and reports that no track info could be obtained.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
