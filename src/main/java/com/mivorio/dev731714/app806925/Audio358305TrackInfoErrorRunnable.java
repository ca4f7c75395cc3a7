package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358305TrackInfoErrorRunnable implements Runnable {
    final Audio358305 this$0;

    Audio358305TrackInfoErrorRunnable(Audio358305 activity) {
        super();
        this$0 = activity;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
