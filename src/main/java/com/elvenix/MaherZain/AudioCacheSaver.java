/*
 * IntentService that saves the AudioCacheMap parcelled in the AUDIO_CACHE extra to the file named
 * by FILENAME under getFilesDir(), in the format AudioCacheLoader reads. It then broadcasts SAVED
 * or ERROR with the filename.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a cache file in the background, replacing the old one only when complete. */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME= "com.elvenix.MaherZain.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename= intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map= intent.getParcelableExtra("com.elvenix.MaherZain.extra.AUDIO_CACHE");
		String result= "SAVED";
		// finishWrite commits the new contents, while failWrite drops the partial file and puts
		// the previous version back.
		AtomicFile file= new AtomicFile(new File(getFilesDir(), filename));
		FileOutputStream out= null;
		try
		{
			out= file.startWrite();
			DataOutputStream data= new DataOutputStream(out);
			// A missing extra leaves map null; the NullPointerException is a RuntimeException, so
			// it also ends as ERROR.
			map.write(data);
			data.flush();
			file.finishWrite(out);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// out stays null when startWrite itself failed, and then there is nothing to roll
			// back.
			if (out != null)
				file.failWrite(out);
			result= "ERROR";
		}
		// The action name is built from result, so a receiver must register for both the SAVED and
		// the ERROR action.
		sendBroadcast(new Intent("com.elvenix.MaherZain.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_FILENAME, filename));
	}
}
