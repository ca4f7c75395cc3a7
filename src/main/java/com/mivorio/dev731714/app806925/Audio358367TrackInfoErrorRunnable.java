package com.mivorio.dev731714.app806925;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio358367TrackInfoErrorRunnable implements Runnable {

	final /* synthetic */ Audio358367 this$0;

	Audio358367TrackInfoErrorRunnable(final Audio358367 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
