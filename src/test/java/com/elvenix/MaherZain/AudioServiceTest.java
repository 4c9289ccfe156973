/*
 * Drives AudioService through start intents as a client would and checks its playback state,
 * position, now-playing text and the STATE_CHANGED broadcasts it sends. Each test begins from a
 * reset ServiceHost and a four-track playlist built from the Audio281062 resource arrays, which
 * setUp hands to the service before any command is sent. Playing time passes only when a test
 * advances the main looper.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private final Application app= RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		ServiceHost.reset();
		service= ServiceHost.service(AudioService.class);
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(app);
		builder.id= "Audio281062/playlist_766743_532887_281062";
		playlist= builder.addTracks(app, R.array.Audio281062_track_files, R.array.Audio281062_track_titles,
			R.array.Audio281062_track_descriptions, R.array.Audio281062_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index)
	{
		// The index rides in the TRACK_INDEX extra, and pause, stop, next and previous pass -1.
		// Idling ServiceHost afterwards lets the command be handled before the caller asserts.
		app.startService(new Intent(action, null, app, AudioService.class).putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", index));
		ServiceHost.idle();
	}

	private List<String> states()
	{
		List<String> states= new ArrayList<>();
		// Only STATE_CHANGED broadcasts are kept, in sending order, so a test can compare the
		// whole sequence at once.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ("com.elvenix.MaherZain.broadcast.STATE_CHANGED".equals(intent.getAction()))
				states.add(intent.getStringExtra("com.elvenix.MaherZain.extra.STATE"));
		}
		return states;
	}

	private void play(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		ServiceHost.idle();
	}

	@Test
	public void playsPausesResumesAndStops()
	{
		send(service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Evening Song", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertTrue(service.isPrepared());
		assertFalse(service.isStreaming());
		assertEquals(ServiceHost.TRACK_MILLIS, service.getDuration());

		play(1000);
		// After 1000 ms of playing, the paused position is at least 1000, and resuming must not
		// move it.
		send(service.getPauseAction(), - 1);
		int pausedAt= service.getCurrentPosition();
		assertTrue(pausedAt >= 1000);
		send(service.getPlayAction(), 1);
		assertEquals(pausedAt, service.getCurrentPosition());
		send(service.getStopAction(), - 1);
		// Preparing appears only once, because the resume goes back to Playing without preparing
		// the track again.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		assertEquals(- 1, service.getCurrentPosition());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void theEndOfATrackAdvancesAsTheRepeatModeSays()
	{
		send(service.getPlayAction(), 2);
		assertTrue(service.isStreaming());
		// TRACK_MILLIS plus 100 ms is enough to finish a track. The streamed track 2 gives way to
		// 3, and the end of 3 with repeat off stops playback.
		play(ServiceHost.TRACK_MILLIS + 100);
		assertEquals(3, playlist.getCurrentIndex());
		play(ServiceHost.TRACK_MILLIS + 100);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		play(ServiceHost.TRACK_MILLIS + 100);
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK replays track 0 at its end, but next still moves to 1, and two previous steps
		// wrap from 1 through 0 to 3.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(ServiceHost.TRACK_MILLIS + 100);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getNextAction(), - 1);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPreviousAction(), - 1);
		send(service.getPreviousAction(), - 1);
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsAnError()
	{
		// With the folder set to "missing", track 0 cannot be opened. The service stops, and its
		// last broadcast is the ERROR naming the track's title.
		playlist.folder= "missing";
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		Intent error= shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.elvenix.MaherZain.broadcast.ERROR", error.getAction());
		assertEquals("Unable to play Morning Song", error.getStringExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE"));
	}
}
