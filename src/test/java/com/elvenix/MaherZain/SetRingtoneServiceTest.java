/*
 * Tests SetRingtoneService end to end. Each case starts it with an AudioItem, a folder and a
 * ringtone type as prefixed extras, and lets ServiceHost deliver and finish the work. It then
 * checks the last broadcast, the system setting, the row and file written to a MediaStoreStandIn
 * provider, and the toast.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Both the extra keys and the broadcast actions share this prefix.
	 */
	private static final String PREFIX= "com.elvenix.MaherZain.SetRingtoneService.";
	private final Application app= RuntimeEnvironment.getApplication();
	private MediaStoreStandIn mediaStore;

	@Before
	public void setUp()
	{
		ServiceHost.reset();
		mediaStore= Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	private void set(AudioItem item, int type)
	{
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
			.putExtra(PREFIX + "AUDIO_FOLDER", "Audio281064/playlist_766743_532887_281064").putExtra(PREFIX + "RINGTONE_TYPE", type));
		// idle returns only once the start is delivered and all loopers are empty, so the
		// assertions see finished work.
		ServiceHost.idle();
	}

	private String lastBroadcast()
	{
		// Throws if nothing was broadcast, because get is called with index -1.
		return shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction();
	}

	@Test
	public void aBundledTrackBecomesTheNotificationSound() throws Exception
	{
		set(new AudioItem("track1.mp3", "First Song", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
		assertEquals("content://media/external/audio/media/1", Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertEquals(Boolean.TRUE, mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals("Notifications/", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		try (InputStream asset= app.getAssets().open("Audio281064/playlist_766743_532887_281064/track1.mp3"))
		{
			// The file the service wrote must match the bundled asset byte for byte, so a partial
			// copy fails here.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(mediaStore.files.get(0).toPath()));
		}
		assertEquals("First Song is now your notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSourceThatCannotBeReadChangesNothing()
	{
		set(new AudioItem("http://localhost:1/track.mp3", "Remote", "", AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
		// Nothing is expected to listen on localhost port 1, so the download fails and the service
		// must report ERROR without touching the setting or the store.
		assertEquals(PREFIX + "ERROR", lastBroadcast());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		assertEquals(0, mediaStore.rows.size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set Remote"));
	}
}
