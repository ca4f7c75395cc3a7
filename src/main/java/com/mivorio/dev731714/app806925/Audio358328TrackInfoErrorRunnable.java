/*
 * Runnable that drops dialog 3 of an Audio358328 screen and shows the unable_to_get_track_info
 * string as a toast instead.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358328TrackInfoErrorRunnable implements Runnable 
{

	final Audio358328 owner;

	Audio358328TrackInfoErrorRunnable(final Audio358328 owner) 
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);	
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
