package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358335TrackInfoErrorRunnable
  implements Runnable
{
  final Audio358335 this$0;

  Audio358335TrackInfoErrorRunnable(Audio358335 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
