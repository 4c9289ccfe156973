/*
 * Blinks by reposting one runnable on the main looper; the running flag keeps a second start from
 * queueing a parallel chain, the first toggle comes one interval after start, and stop removes the
 * pending tick.
 */
package com.elvenix.MaherZain;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second while started. */
public class BlinkController
{
	private static final long INTERVAL_MILLIS= 500;

	private final Handler handler= new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private boolean running;
	private final Runnable tick= new Runnable()
	{
		@Override
		public void run()
		{
			toggle.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable toggle)
	{
		this.toggle= toggle;
	}

	/** Starts blinking; a second start keeps the same rate. */
	public void start()
	{
		if (running)
			return;
		running= true;
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	/** Stops blinking; the caller restores the view's visibility. */
	public void stop()
	{
		running= false;
		handler.removeCallbacks(tick);
	}
}
