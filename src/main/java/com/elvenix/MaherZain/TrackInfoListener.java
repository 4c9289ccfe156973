/*
 * Callback of RemoteTrackInfoTask, called once from its onPostExecute.
 */
package com.elvenix.MaherZain;

/** Receives the ID3 tags of a track on the main thread; null when none were read. */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
