/*
 * Records a playlist's load, expansion and save progress, each with its running, done, error and
 * cancelled states.
 */
package com.elvenix.MaherZain;

/** What a playlist manager last did with the playlist; the names are persisted and broadcast. */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
