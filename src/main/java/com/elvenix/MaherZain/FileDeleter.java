/*
 * Runs the deletions in doInBackground and hands the combined result to the callback in
 * onPostExecute, which AsyncTask calls on the main thread.
 */
package com.elvenix.MaherZain;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback= callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// A missing file counts as deleted; only an existing file that fails to delete gives
		// false, and every path is still tried after a failure.
		boolean deleted= true;
		for (String path : paths)
		{
			File file= new File(path);
			if (file.exists() && ! file.delete())
				deleted= false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
