/*
 * Robolectric tests of AudioCacheService against the local MediaServerRule server, driven through
 * ServiceHost. They calls idle after each request and before asserting. They cover a download kept
 * through cache reloads, played from the local copy and deleted, plus failed downloads from an
 * HTML reply or a refused port, and cancelling a running download.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	@ClassRule
	public static final MediaServerRule server= new MediaServerRule();

	/**
	 * Served by the rule; its bytes must match stubs/media/remote1.mp3.
	 */
	private static final String REMOTE= "http://localhost:" + MediaServerRule.PORT + "/audio/remote1.mp3";
	private final Application app= RuntimeEnvironment.getApplication();
	private AudioCacheService cache;

	@Before
	public void setUp()
	{
		ServiceHost.reset();
		cache= ServiceHost.service(AudioCacheService.class);
		// Every test starts from this cache file.
		cache.selectCache("Audio281062_cache.dat");
		ServiceHost.idle();
	}

	@Test
	public void downloadsKeepsThroughAReloadPlaysFromTheCopyAndDeletes()
	{
		assertTrue(cache.download(REMOTE, false, false));
		ServiceHost.idle();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(REMOTE));
		File file= new File(cache.getFilePath(REMOTE));
		assertEquals(new File("stubs/media/remote1.mp3").length(), file.length());

		// Switching to another cache file hides the item; switching back shows it still cached, so
		// state survives a reload.
		cache.selectCache("other_cache.dat");
		ServiceHost.idle();
		assertFalse(cache.containsItem(REMOTE));
		cache.selectCache("Audio281062_cache.dat");
		ServiceHost.idle();
		assertTrue(cache.getCacheItem(REMOTE).cached);

		AudioService audio= ServiceHost.service(AudioService.class);
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder("id", "title");
		// One-track playlist built from REMOTE; isStreaming being false after play shows the
		// cached copy was used.
		audio.setPlaylist(builder.addTracks(new String[] {REMOTE}, new String[] {"Remote"}, new String[0], new String[] {"url"}).build());
		app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class));
		ServiceHost.idle();
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());

		assertTrue(cache.deleteCachedFile(REMOTE));
		ServiceHost.idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(REMOTE));
		// After a delete the status returns to READY, not ERROR.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(REMOTE));

		// The service may go before a delete reports back
		cache.download(REMOTE, false, false);
		ServiceHost.idle();
		assertTrue(cache.deleteCachedFile(REMOTE));
		// The host shuts down right after the delete request, yet the file must still be gone.
		ServiceHost.shutDown();
		assertFalse(file.exists());
	}

	@Test
	public void anHtmlReplyOrARefusedConnectionLeavesNothing()
	{
		// An HTML page and a refused connection on port 1 must both end in ERROR, leaving neither
		// the final file nor a ".part" file.
		String page= "http://localhost:" + MediaServerRule.PORT + "/7.html";
		cache.download(page, false, false);
		String refused= "http://localhost:1/track.mp3";
		cache.download(refused, false, false);
		ServiceHost.idle();
		for (String uri : new String[] {page, refused})
		{
			assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String stream= "http://localhost:" + MediaServerRule.PORT + "/stream";
		cache.download(stream, false, false);
		// Waits until the transfer is running so the cancel hits an active download; the partial
		// file must then be removed.
		ServiceHost.runUntil(() -> cache.getStatus(stream) == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(stream);
		ServiceHost.runUntil(() -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
	}
}
