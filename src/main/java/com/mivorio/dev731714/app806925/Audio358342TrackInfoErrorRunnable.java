/*
 * Removes dialog 3 from Audio358342 and shows a long toast with the unable_to_get_track_info
 * string, leaving the owner's other state as it was.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358342TrackInfoErrorRunnable
	  implements Runnable
	{

	  Audio358342TrackInfoErrorRunnable(Audio358342 activity)
	  {
		  this.activity = activity;
	  }

	  @Override
	  public final void run()
	  {
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }

	private final Audio358342 activity;
}
