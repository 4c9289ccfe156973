/*
 * Both settings are fixed constants, so the cache is always enabled and background auto-download
 * is always off.
 */
package com.elvenix.MaherZain;

/** Settings of the offline cache. */
public final class CachePreferences
{
	private CachePreferences()
	{
	}

	/** Tracks may be downloaded and played from the cache. */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/** Queued tracks are downloaded in the background without being asked again. */
	public static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
