/*
 * Ends a failed track-info request on Audio358364 by closing dialog 3 and showing
 * unable_to_get_track_info. The duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev731714.app806925:
//            Audio358364

final class Audio358364TrackInfoErrorRunnable
    implements Runnable
{

    Audio358364TrackInfoErrorRunnable(Audio358364 audio358364)
    {
        audio = audio358364;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio358364 audio;
}
