/*
 * Takes a stream URL and requests /7.html on the same protocol, host and port, reading at most
 * about 64 KiB, then parses the page with ItemResult.parse7Html. Failures set an error code during
 * the background step. onPostExecute then calls onError(url, code) and always follows with
 * onResult, passing an empty result on failure, so callers get exactly one onResult per run.
 */
package com.elvenix.MaherZain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the /7.html status page from a stream's host and port. */
public final class ShoutcastInfoTask extends TrackInfoTask<String, ItemResult>
{
	/**
	 * ERROR_OTHER is for an empty or null URL, ERROR_IO for a non-200 reply or connection failure,
	 * and ERROR_BAD_RESPONSE for a page that does not parse.
	 */
	public static final int ERROR_IO= - 1;
	public static final int ERROR_OTHER= - 2;
	public static final int ERROR_BAD_RESPONSE= - 3;

	private final ItemResultCallback callback;
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
	 */
	private String url;
	private int error;

	public ShoutcastInfoTask(ItemResultCallback callback)
	{
		this.callback= callback;
	}

	@Override
	protected ItemResult doInBackground(String... urls)
	{
		url= urls[0];
		if (url == null || url.length() == 0)
		{
			error= ERROR_OTHER;
			return null;
		}
		HttpURLConnection connection= null;
		try
		{
			URL stream= new URL(url);
			// getPort() is -1 when the URL names no port, and the URL constructor then uses the
			// protocol's default port.
			connection= (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast v1 server sends its pages, not the stream, to a Mozilla agent
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error= ERROR_IO;
				return null;
			}
			ByteArrayOutputStream page= new ByteArrayOutputStream();
			try (InputStream in= connection.getInputStream())
			{
				byte[] buffer= new byte[4096];
				// Stops once 65536 bytes are held, but the check runs before each write, so the
				// page can reach 65536 + 4095 bytes.
				for (int n; (n= in.read(buffer)) > 0 && page.size() < 65536; )
					page.write(buffer, 0, n);
			}
			ItemResult result= ItemResult.parse7Html(page.toString("UTF-8"));
			if (result == null)
				error= ERROR_BAD_RESPONSE;
			return result;
		}
		catch (IOException e)
		{
			error= ERROR_IO;
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(ItemResult result)
	{
		if (result == null)
		{
			callback.onError(url, error);
			result= ItemResult.empty();
		}
		callback.onResult(result);
	}
}
