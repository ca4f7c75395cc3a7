package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358320TrackInfoErrorRunnable implements Runnable {
	final Audio358320 this$0;

	Audio358320TrackInfoErrorRunnable(Audio358320 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
