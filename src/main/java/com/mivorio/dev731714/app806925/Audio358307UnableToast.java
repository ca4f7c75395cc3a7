/*
 * Removes dialog 3, then shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358307UnableToast implements Runnable {
	final Audio358307 audio;

    Audio358307UnableToast(Audio358307 activity) {
    	audio = activity;
	}

    @Override
	public final void run() {
    	audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
