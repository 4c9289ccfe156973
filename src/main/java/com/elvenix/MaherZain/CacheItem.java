/*
 * A mutable per-address record of file location, source, position, download completion and state,
 * with one shared placeholder instance.
 */
package com.elvenix.MaherZain;

/** The cache record of one track. */
public class CacheItem
{
	/** Download states, and the playback states that the screens mirror onto their rows. */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * empty() always returns this same object rather than a new record.
	 */
	private static final CacheItem EMPTY= new CacheItem("");

	public final String uri;
	/**
	 * Path and source name start as empty strings, never null.
	 */
	public String filePath= "";
	public String sourceName= "";
	/** The stored play position, in milliseconds. */
	public int priority;
	/** The file is fully downloaded. */
	public boolean cached;
	public CacheState state= CacheState.NONE;

	public CacheItem(String uri)
	{
		this.uri= uri;
	}

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
