/*
 * Handles each request on the IntentService worker thread. It reads the audio item, asset folder
 * and sound type from extras named with PREFIX, then opens the track from assets, a cached copy or
 * HTTP. It writes the track into the public folder for that sound type, registers it with the
 * media store and makes it the system default. Each request ends with either a RINGTONE_SET or an
 * ERROR broadcast, carrying the type, plus a toast posted to the main thread.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to shared storage, registers it with the media store as a ringtone, notification
 * or alarm sound, and makes it the default for that type.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of every extra and broadcast action, so senders and receivers must build the same
	 * full strings.
	 */
	private static final String PREFIX= "com.elvenix.MaherZain.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item= intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder= intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Defaults to TYPE_RINGTONE; any type that is not alarm or notification is named and
		// stored as a ringtone.
		int type= intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName= getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
			: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		String title= item == null ? "" : item.title;
		try
		{
			// A missing item or a live stream fails through the same catch as an I/O error, so the
			// caller still gets the ERROR broadcast and the failure toast.
			if (item == null || item.type.isLiveStream())
				throw new IOException("Not a file");
			Uri uri= store(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type));
			tell(getString(R.string.sound_set, title, typeName));
		}
		catch (IOException | RuntimeException e)
		{
			// Runtime failures end the same way as I/O ones, so each intent produces exactly one
			// broadcast and one toast.
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type));
			tell(getString(R.string.unable_to_set_sound, title, typeName));
		}
	}

	private void tell(final String message)
	{
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Tries sources in order: the asset (under folder when it is non-empty), then the cached file
	 * when a cache path is set and the file exists, then HTTP with a 15 s connect and 30 s read
	 * timeout. A non-200 reply throws.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		if (AudioCacheMap.EMPTY.getCachePath().length() > 0)
		{
			File cached= new File(AudioCacheMap.EMPTY.generateFilePath(item.uri));
			if (cached.isFile())
				return new FileInputStream(cached);
		}
		HttpURLConnection connection= (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
		return connection.getInputStream();
	}

	/** Writes the track into the folder for the sound type and returns its media store address. */
	private Uri store(AudioItem item, String folder, int type) throws IOException
	{
		// try-with-resources closes the source stream after copying, even when the write or media
		// store insert fails.
		try (InputStream in= open(item, folder))
		{
			return store(item, in, type);
		}
	}

	private Uri store(AudioItem item, InputStream in, int type) throws IOException
	{
		String directory= type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The file name is the URI's last path segment, e.g. ".../audio/track1.mp3" gives
		// "track1.mp3". Exactly one of the three IS_ flags below is true for ringtone,
		// notification or alarm.
		String name= Uri.parse(item.uri).getLastPathSegment();
		ContentValues values= new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver= getContentResolver();
		// From Android 10 (Q) the row is inserted first with RELATIVE_PATH and the audio is
		// written through the resolver. Older versions write the file directly and then insert a
		// row pointing at it through DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			Uri uri= resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("The media store refused " + name);
			try (OutputStream out= resolver.openOutputStream(uri))
			{
				copy(in, out);
			}
			return uri;
		}
		File target= new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// Creates the public sound folder when it does not exist yet.
		target.getParentFile().mkdirs();
		try (OutputStream out= new FileOutputStream(target))
		{
			copy(in, out);
		}
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		Uri uri= resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
		if (uri == null)
			throw new IOException("The media store refused " + name);
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer= new byte[16384];
		// Copies until read returns -1. It does not close either stream; its callers close both.
		for (int n; (n= in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
	}
}
