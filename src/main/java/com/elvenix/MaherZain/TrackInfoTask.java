package com.elvenix.MaherZain;

import android.os.AsyncTask;

/** A track-info lookup in the background; results are delivered on the main thread. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
