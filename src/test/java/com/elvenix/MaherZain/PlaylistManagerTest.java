/*
 * Calls onHandleIntent of the per-screen PlaylistManager services directly and checks the
 * broadcasts they send and the current playlist and status they keep. Actions and broadcasts carry
 * the screen's prefix, while extras share the PM prefix. The tests cover expanding track arrays
 * and saving the result, loading it back, failing on missing, stale or broken files, and
 * cancelling. They also cover the builder's refusal to build from an unreachable feed or after
 * cancel. The media server rule runs once for the class because remote tracks are served over
 * localhost.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	@ClassRule
	public static final MediaServerRule server= new MediaServerRule();

	private static final String PM= "com.elvenix.MaherZain.PlaylistManager.extra.";
	private final Application app= RuntimeEnvironment.getApplication();

	private static Intent intent(String screen, String action)
	{
		// For screen Audio281062 and action LOAD, this builds
		// com.elvenix.MaherZain.Audio281062.PlaylistManager.action.LOAD.
		return new Intent("com.elvenix.MaherZain." + screen + ".PlaylistManager.action." + action);
	}

	private List<Intent> broadcasts()
	{
		return shadowOf(app).getBroadcastIntents();
	}

	private Intent lastBroadcast()
	{
		List<Intent> sent= broadcasts();
		return sent.get(sent.size() - 1);
	}

	private static Playlist shell(String id)
	{
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id= id;
		return builder.build();
	}

	@Test
	public void expandSavesTheFeedTracksAndTheNextLoadReadsThem()
	{
		Audio281067_PlaylistManager manager= Robolectric.buildIntentService(Audio281067_PlaylistManager.class).create().get();
		// EXPAND works on the current playlist, so one must be set first. With none set it is an
		// error, as the last test shows.
		Audio281067_PlaylistManager.setCurrentPlaylist(shell("Audio281067/playlist_766743_532887_281067"));
		Intent expand= intent("Audio281067", "EXPAND").putExtra(PM + "FILES_RES_ID", R.array.Audio281067_track_files)
			.putExtra(PM + "TITLES_RES_ID", R.array.Audio281067_track_titles)
			.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio281067_track_descriptions)
			.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio281067_track_types)
			.putExtra(PM + "FILENAME", "Audio281067_playlist.json").putExtra(PM + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);

		// EXPANDED is the first broadcast and SAVED the last, because SAVE_AFTER_EXPANDING asks
		// for a save in the same job.
		assertEquals("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts().get(0).getAction());
		assertEquals("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		Playlist expanded= Audio281067_PlaylistManager.getCurrentPlaylist();
		// The three arrays give a bundled file kept as a bare name, a remote URL on the media
		// server's port, and a third item that can be downloaded.
		assertEquals(3, expanded.size());
		assertEquals("track1.mp3", expanded.getItem(0).uri);
		assertEquals("http://localhost:" + MediaServerRule.PORT + "/audio/remote1.mp3", expanded.getItem(1).uri);
		assertTrue(expanded.getItem(2).isDownloadable());
		assertEquals(PlaylistStatus.SAVED, Audio281067_PlaylistManager.getStatus(app));

		// Clearing the current playlist makes the LOAD result come only from the saved file. A max
		// age of one day accepts a file just written, so the status becomes FRESH.
		Audio281067_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("Audio281067", "LOAD").putExtra(PM + "FILENAME", "Audio281067_playlist.json")
			.putExtra(PM + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
		assertEquals("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded= Audio281067_PlaylistManager.getCurrentPlaylist();
		// isSameAs compares ids, so the loaded playlist matches the expanded one.
		assertTrue(loaded.isSameAs(expanded));
		assertEquals(expanded.getItem(2).title, loaded.getItem(2).title);
		assertEquals(expanded.folder, loaded.folder);
		assertEquals(PlaylistStatus.FRESH, Audio281067_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadReportsMissingStaleAndBrokenFiles() throws Exception
	{
		Audio281062_PlaylistManager manager= Robolectric.buildIntentService(Audio281062_PlaylistManager.class).create().get();
		Intent load= intent("Audio281062", "LOAD").putExtra(PM + "FILENAME", "Audio281062_playlist.json");
		manager.onHandleIntent(load);
		assertEquals("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(PM + "STATUS"));

		Playlist old= shell("old");
		// A file twenty-five hours old is STALE for a load without MAX_AGE_MILLISECS, while a max
		// age of 0 accepts it.
		old.lastModified= System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		Playlist.PlaylistLoader writer= new Playlist.PlaylistLoader(old);
		writer.save(app, "Audio281062_playlist.json");
		manager.onHandleIntent(load);
		assertEquals("STALE", lastBroadcast().getStringExtra(PM + "STATUS"));
		// Any age is accepted with a max age of 0
		manager.onHandleIntent(new Intent(load).putExtra(PM + "MAX_AGE_MILLISECS", 0L));
		assertEquals("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());

		try (FileOutputStream out= app.openFileOutput("Audio281062_playlist.json", 0))
		{
			// Truncated JSON makes the load report ERROR_LOADING, and afterwards the manager no
			// longer reports loading or expanding.
			out.write("{\"items\": 3".getBytes());
		}
		manager.onHandleIntent(load);
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(PM + "STATUS"));
		assertFalse(Audio281062_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void cancelEndsTheNextJobAsCancelled()
	{
		Audio281064_PlaylistManager manager= Robolectric.buildIntentService(Audio281064_PlaylistManager.class).create().get();
		// Sending CANCEL through onStartCommand marks the next handled job, here a LOAD, to end
		// with an ERROR broadcast whose status is CANCELLED_LOADING.
		manager.onStartCommand(intent("Audio281064", "CANCEL"), 0, 1);
		manager.onHandleIntent(intent("Audio281064", "LOAD").putExtra(PM + "FILENAME", "Audio281064_playlist.json"));
		assertEquals("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(PM + "STATUS"));
	}

	@Test
	public void expandWithoutAPlaylistAndSaveWithoutAFileAreErrors()
	{
		Audio281068_PlaylistManager manager= Robolectric.buildIntentService(Audio281068_PlaylistManager.class).create().get();
		Audio281068_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("Audio281068", "EXPAND"));
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(PM + "STATUS"));
		Audio281068_PlaylistManager.setCurrentPlaylist(shell("x"));
		// SAVE without a FILENAME extra fails with ERROR_SAVING, even though a playlist is set.
		manager.onHandleIntent(intent("Audio281068", "SAVE"));
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(PM + "STATUS"));
	}

	@Test
	public void aFeedThatCannotBeFetchedBuildsNothing()
	{
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder("id", "title");
		// An unreachable podcast feed URL makes build return null, and so does calling cancel
		// before addTracks. The same single bundled track builds without cancel, and empty title,
		// description and type arrays are accepted.
		builder.addTracks(new String[] {"http://localhost:" + MediaServerRule.PORT + "/missing.xml"}, new String[] {""},
			new String[] {""}, new String[] {"podcast"});
		assertNull(builder.build());
		builder= new Playlist.PlaylistBuilder("id", "title");
		builder.cancel();
		builder.addTracks(new String[] {"a.mp3"}, new String[0], new String[0], new String[0]);
		assertNull(builder.build());
		assertNotNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {"a.mp3"}, new String[0], new String[0], new String[0]).build());
	}
}
