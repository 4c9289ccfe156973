/*
 * Download requests are handled one at a time on a worker thread, in arrival order, because this
 * is an IntentService. onHandleIntent opens the address through open, which follows redirects
 * itself. It checks the content type against a refused list, streams into a ".part" file and
 * renames that onto the target. It broadcasts DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR,
 * each carrying both paths. A CANCEL is caught in onStartCommand on the main thread and stored in
 * cancelledUri, which the copy loop checks between reads.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time over HTTP into a given path, through a partial file that is renamed
 * when complete. CANCEL stops the running download of that address.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA_FROM= "com.elvenix.MaherZain.extra.FROM_URI";
	private static final String EXTRA_TO= "com.elvenix.MaherZain.extra.TO_PATH";
	private static final String ACTION_CANCEL= "com.elvenix.MaherZain.FileDownloader.action.CANCEL";
	private static final String BROADCAST= "com.elvenix.MaherZain.FileDownloader.broadcast.";
	private static final int MAX_REDIRECTS= 5;

	/**
	 * Written on the main thread and read on the worker, hence volatile; it holds one address, so
	 * a second cancel replaces the first.
	 */
	private volatile String cancelledUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded before queueing, because the worker is busy with the running download and would
		// reach this intent only afterwards.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledUri= intent.getStringExtra(EXTRA_FROM);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from= intent.getStringExtra(EXTRA_FROM);
		// The queued CANCEL intent itself is skipped here, as is any request without a source.
		if (ACTION_CANCEL.equals(intent.getAction()) || from == null)
			return;
		String to= intent.getStringExtra(EXTRA_TO);
		// A cancel left over from an earlier request for this address is cleared so it can't abort
		// this new download.
		if (from.equals(cancelledUri))
			cancelledUri= null;
		File target= new File(to);
		// An existing target counts as downloaded unless OVERWRITE is set, and the AUTOPLAY extra
		// is passed through as on a normal finish.
		if (target.exists() && ! intent.getBooleanExtra("com.elvenix.MaherZain.extra.OVERWRITE", false))
		{
			sendBroadcast(broadcast("DOWNLOADED", from, to).putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", intent.getBooleanExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false)));
			return;
		}
		// Writing to a side file keeps a partial download from ever appearing at the target path.
		File part= new File(to + ".part");
		HttpURLConnection connection= null;
		try
		{
			connection= open(from, intent.getStringExtra("com.elvenix.MaherZain.extra.ACCEPT_HEADER"));
			String type= connection.getContentType();
			ArrayList<String> refused= intent.getStringArrayListExtra("com.elvenix.MaherZain.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and stripped of parameters: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Not an audio file: " + type);
			sendBroadcast(broadcast("DOWNLOADING", from, to));
			try (InputStream in= connection.getInputStream(); OutputStream out= new FileOutputStream(part))
			{
				byte[] buffer= new byte[16384];
				for (int n; (n= in.read(buffer)) > 0; )
				{
					// Checked once per 16 KiB read, so a cancel takes effect at the next buffer.
					if (from.equals(cancelledUri))
					{
						out.close();
						part.delete();
						cancelledUri= null;
						sendBroadcast(broadcast("CANCELLED", from, to));
						return;
					}
					out.write(buffer, 0, n);
				}
			}
			// A failed rename becomes an IOException, so the catch below deletes the partial file
			// and broadcasts ERROR.
			if (! part.renameTo(target))
				throw new IOException("Cannot write " + to);
			sendBroadcast(broadcast("DOWNLOADED", from, to).putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", intent.getBooleanExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false)));
		}
		catch (IOException e)
		{
			part.delete();
			// The message may carry the HTTP status from open, or the refused content type.
			sendBroadcast(broadcast("ERROR", from, to).putExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Connects, following redirects (also between http and https); fails on any other non-200 reply. */
	private static HttpURLConnection open(String address, String accept) throws IOException
	{
		for (int redirects= 0; ; ++ redirects)
		{
			HttpURLConnection connection= (HttpURLConnection) new URL(address).openConnection();
			// Automatic following is off so every hop, including a switch between http and https,
			// goes through the checks below.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code= connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
				return connection;
			String location= connection.getHeaderField("Location");
			connection.disconnect();
			// Only codes 300 to 308 with a Location header are followed, up to five times: once
			// redirects reaches 5, the next redirect throws.
			if (code < 300 || code > 308 || location == null || redirects >= MAX_REDIRECTS)
				throw new IOException("HTTP " + code + " for " + address);
			// Resolving against the current address makes relative locations work, e.g. "/a.mp3"
			// keeps the current host.
			address= new URL(new URL(address), location).toString();
		}
	}

	private Intent broadcast(String result, String from, String to)
	{
		// Both paths travel with every result so receivers can match it to their request.
		return new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM, from).putExtra(EXTRA_TO, to);
	}
}
