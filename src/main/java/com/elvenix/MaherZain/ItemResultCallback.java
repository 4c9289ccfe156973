/*
 * onError has an empty default, so implementers need only onResult.
 */
package com.elvenix.MaherZain;

/** Receives a stream's status on the main thread; ItemResult.empty() when none was read. */
public interface ItemResultCallback
{
	void onResult(ItemResult result);

	/** Called before onResult(ItemResult.empty()) when the lookup of url failed. */
	default void onError(String url, int code)
	{
	}
}
