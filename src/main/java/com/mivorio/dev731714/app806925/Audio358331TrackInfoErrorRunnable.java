package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358331TrackInfoErrorRunnable
implements Runnable {
    final Audio358331 this$0;

    Audio358331TrackInfoErrorRunnable(Audio358331 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
