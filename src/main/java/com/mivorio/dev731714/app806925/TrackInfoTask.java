package com.mivorio.dev731714.app806925;

import android.os.AsyncTask;

/** A running lookup of a track's information, whichever kind of track it is. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
