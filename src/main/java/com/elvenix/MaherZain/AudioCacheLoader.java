/*
 * IntentService that parses the cache file named by the FILENAME extra from app-private storage
 * and reports back by broadcast. LOADED carries the AudioCacheMap, while ERROR carries only the
 * filename. Intents are handled one at a time on the service's worker thread.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file in the background; a missing file loads as an empty cache. */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME= "com.elvenix.MaherZain.extra.FILENAME";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename= intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map;
		try (DataInputStream in= new DataInputStream(new BufferedInputStream(openFileInput(filename))))
		{
			map= AudioCacheMap.read(in);
		}
		catch (FileNotFoundException e)
		{
			// Sent as LOADED, so a receiver cannot tell a first run from a saved cache with no
			// records.
			map= new AudioCacheMap();
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IOException covers a wrong magic number or a truncated file.
			// IllegalArgumentException comes from CacheState.valueOf on a state name this build
			// does not know.
			e.printStackTrace();
			sendBroadcast(new Intent("com.elvenix.MaherZain.AudioCacheLoader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
			return;
		}
		// The filename echoes the request, so a receiver can match each reply to the load it asked
		// for.
		sendBroadcast(new Intent("com.elvenix.MaherZain.AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_FILENAME, filename).putExtra("com.elvenix.MaherZain.extra.AUDIO_CACHE", map));
	}
}
