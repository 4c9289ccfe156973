/*
 * Fetches the URL's whole body in the background and parses its tags with TrackInfo.read. The
 * listener then gets the result on the main thread, or null for a non-200 reply or an I/O failure.
 */
package com.elvenix.MaherZain;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the ID3 tags of a remote track from the file fetched over HTTP. */
public final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public RemoteTrackInfoTask(TrackInfoListener listener)
	{
		this.listener= listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		HttpURLConnection connection= null;
		try
		{
			connection= (HttpURLConnection) new URL(urls[0]).openConnection();
			// The 15-second connect and read timeouts let a stalled host end in null instead of
			// holding the task.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in= new BufferedInputStream(connection.getInputStream()))
			{
				return TrackInfo.read(in);
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			// Runs on every path, including the early null return for a non-200 reply.
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
