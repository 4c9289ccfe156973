/*
 * Declares a record store keyed by track address, with queries for presence, completion, state and
 * paths, setters for each field, and one listener for state changes; setItemStatusWithPriority
 * sets position and state in one call.
 */
package com.elvenix.MaherZain;

/** The offline cache's records, one per track address. */
public interface CacheLoader
{
	boolean containsItem(String fromUri);

	boolean isCached(String fromUri);

	CacheItem.CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getSourceName(String fromUri);

	String generateFilePath(String fromUri);

	String getCachePath();

	void setListener(CacheListener listener);

	void setPriority(String fromUri, int priority);

	void setItemStatusWithPriority(String fromUri, int priority, CacheItem.CacheState status);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setFilePath(String fromUri, String filePath);

	void setDownloaded(String fromUri, boolean downloaded);

	CacheItem getCacheItem(String fromUri);
}
