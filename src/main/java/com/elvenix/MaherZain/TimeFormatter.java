/*
 * Formats milliseconds as clock text: negatives count as 0 and partial seconds are dropped, e.g.
 * 3725400 gives 3725 s and "1:02:05".
 */
package com.elvenix.MaherZain;

/** Playback times as m:ss, or h:mm:ss from one hour. */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(int millis)
	{
		int seconds= Math.max(millis, 0) / 1000;
		int hours= seconds / 3600;
		int minutes= seconds / 60 % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
