/*
 * Tests the tasks that read track tags and live-stream status. They run against a MediaServer
 * started once for the class by MediaServerRule on its PORT, plus a throwaway server that serves a
 * page that is not a status line. Results from both kinds of callback go into results, and stream
 * error codes go into errors. Each check drains the main looper so callbacks posted there run,
 * then reads the newest result.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/**
	 * A class rule, so one server serves every test in the class.
	 */
	@ClassRule
	public static final MediaServerRule server= new MediaServerRule();

	private final List<Object> results= new ArrayList<>();
	private final List<Integer> errors= new ArrayList<>();
	/**
	 * Collects stream results and error codes separately, so a test can check that an error came
	 * with an empty result.
	 */
	private final ItemResultCallback streamCallback= new ItemResultCallback()
	{
		@Override
		public void onResult(ItemResult result)
		{
			results.add(result);
		}

		@Override
		public void onError(String url, int code)
		{
			errors.add(code);
		}
	};

	@Before
	public void setUp()
	{
		ServiceHost.reset();
	}

	/**
	 * The main looper must be drained first, because task results are delivered through it; throws
	 * if no result has arrived.
	 */
	private Object last()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return results.get(results.size() - 1);
	}

	@Test
	public void readsTheTagsOfABundledAndARemoteTrack() throws Exception
	{
		// Reads tags from a bundled track through its AssetFileDescriptor rather than through a
		// URL.
		new AssetTrackInfoTask(results::add).execute(RuntimeEnvironment.getApplication().getAssets()
			.openFd("Audio281062/playlist_766743_532887_281062/track2.mp3"));
		TrackInfo info= (TrackInfo) last();
		assertEquals("Tagged Title Two", info.title);
		assertEquals("Sample Artist", info.artist);
		assertEquals("Sample Album", info.album);
		assertEquals("2018", info.year);

		// remote2 has only an ID3v2 tag
		new RemoteTrackInfoTask(results::add).execute("http://localhost:" + MediaServerRule.PORT + "/audio/remote2.mp3");
		info= (TrackInfo) last();
		assertEquals("Second Remote Title", info.title);
		assertEquals("2021", info.year);

		// The feed is not audio, so the task must produce a null result.
		new RemoteTrackInfoTask(results::add).execute("http://localhost:" + MediaServerRule.PORT + "/feed.xml");
		assertNull(last());
	}

	@Test
	public void readsTheStatusPageOfALiveStream()
	{
		new ShoutcastInfoTask(streamCallback).execute("http://localhost:" + MediaServerRule.PORT + "/stream");
		ItemResult result= (ItemResult) last();
		// The server always writes 1 as the status field; 32 and 128 are its fixed MAX_LISTENERS
		// and BITRATE.
		assertEquals(1, result.status);
		assertEquals(32, result.maxListeners);
		assertEquals(128, result.bitrate);
		// The song title changes each minute among the folder's tracks, so only its prefix is
		// checked.
		assertEquals("remote", result.getSongTitle().substring(0, 6));
		assertEquals(List.of(), errors);
	}

	@Test
	public void aBadPageOrARefusedConnectionIsAnErrorWithAnEmptyResult() throws Exception
	{
		// Port 0 takes a free loopback port, so this server never collides with the rule's.
		HttpServer other= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] body= "<html><body>Icecast here</body></html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out= exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		other.start();
		try
		{
			new ShoutcastInfoTask(streamCallback).execute("http://localhost:" + other.getAddress().getPort() + "/live");
			// assertSame requires the task to hand back the shared empty() instance, not just an
			// equal object.
			assertSame(ItemResult.empty(), last());
			new ShoutcastInfoTask(streamCallback).execute("http://localhost:1/live");
			assertSame(ItemResult.empty(), last());
			// Errors are listed in call order: first the unparsable page, then the refused
			// connection.
			assertEquals(List.of(ShoutcastInfoTask.ERROR_BAD_RESPONSE, ShoutcastInfoTask.ERROR_IO), errors);
		}
		finally
		{
			// Stopped in finally so its thread and port are released even when an assertion fails.
			other.stop(0);
		}
	}
}
