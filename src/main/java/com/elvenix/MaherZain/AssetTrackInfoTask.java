/*
 * Background task that reads the tags of one bundled asset and hands the result to its listener on
 * completion, or null if reading failed.
 */
package com.elvenix.MaherZain;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tags of a bundled track from its asset descriptor, then closes it. */
public final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener)
	{
		this.listener= listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		// Only the first descriptor is used; try-with-resources closes both the stream and the
		// descriptor, so the caller gives up ownership of it.
		try (AssetFileDescriptor afd= descriptors[0]; InputStream in= afd.createInputStream())
		{
			return TrackInfo.read(in);
		}
		catch (IOException e)
		{
			// The failure reaches onPostExecute as null rather than as an exception.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
