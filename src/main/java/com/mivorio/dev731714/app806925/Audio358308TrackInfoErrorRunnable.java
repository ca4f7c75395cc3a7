package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358308TrackInfoErrorRunnable implements Runnable {
    final Audio358308 this$0;

    Audio358308TrackInfoErrorRunnable(Audio358308 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
