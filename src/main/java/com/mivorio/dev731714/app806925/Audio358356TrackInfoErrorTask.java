/*
 * Closes dialog 3 on the given Audio358356 and shows a long toast saying the track information
 * could not be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358356TrackInfoErrorTask implements Runnable {
	final Audio358356 audio;

    Audio358356TrackInfoErrorTask(Audio358356 audio) {
    	this.audio = audio;
    }

	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
