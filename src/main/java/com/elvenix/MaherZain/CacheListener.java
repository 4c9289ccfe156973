/*
 * A single callback that carries a track address and its new cache state.
 */
package com.elvenix.MaherZain;

/** Told of every status change of a cache entry. */
public interface CacheListener
{
	void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
