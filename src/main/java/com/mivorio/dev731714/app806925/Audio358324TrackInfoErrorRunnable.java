package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358324TrackInfoErrorRunnable
  implements Runnable
{
  final Audio358324 this$0;

  Audio358324TrackInfoErrorRunnable(Audio358324 paramAudio358324)
  {
    this$0 = paramAudio358324;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
