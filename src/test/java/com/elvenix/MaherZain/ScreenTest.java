/*
 * Starts the app's screens under Robolectric and works them as a user would, through row taps,
 * control clicks, long-press entries picked by group id, options items and dialog buttons. It then
 * checks the player service, views, toasts, dialogs and started intents. Each test begins from a
 * reset ServiceHost, and the helpers idle it after every action so the service side has run before
 * assertions. ServiceHost.service(AudioService.class) gives the player the screens drive. Restarts
 * are done by destroying a controller, resetting or shutting down ServiceHost, and starting the
 * screen again.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the screens, through the screens as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@ClassRule
	public static final MediaServerRule server= new MediaServerRule();

	@Before
	public void setUp()
	{
		ServiceHost.reset();
	}

	static <A extends Activity> ActivityController<A> start(Class<A> screen)
	{
		// setup() takes the activity through create, start, resume and first layout. The
		// RecyclerView is then measured and laid out at 1080 by 1920 so its rows exist as children
		// before a test looks for them.
		ActivityController<A> controller= Robolectric.buildActivity(screen).setup();
		ServiceHost.idle();
		RecyclerView list= (RecyclerView) controller.get().findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return controller;
	}

	static View row(Activity screen, int position)
	{
		RecyclerView list= (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		// The list is laid out again first so rows reflect any change since the last call. The
		// position is a child index, which equals the adapter position only while every row fits
		// on screen from the top.
		return list.getChildAt(position);
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		ServiceHost.idle();
	}

	static void wait(int millis)
	{
		// Advancing the main looper's clock is what lets time pass for playback and for timers the
		// screen posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		ServiceHost.idle();
	}

	/** The long-press menu of a row, as the row builds it. */
	static Menu contextMenu(Activity screen, int position)
	{
		ContextMenuBuilder menu= new ContextMenuBuilder(screen);
		// The row fills a ContextMenuBuilder through createContextMenu, the same call a long press
		// leads to.
		row(screen, position).createContextMenu(menu);
		return menu;
	}

	static List<Integer> groups(Menu menu)
	{
		List<Integer> groups= new ArrayList<>();
		for (int i= 0; i < menu.size(); ++ i)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	/** Picks the entry of the given group from a row's long-press menu. */
	static void trackMenu(Activity screen, int group, int position)
	{
		Menu menu= contextMenu(screen, position);
		// The entry is found by group id rather than position, because the entries a row offers
		// change with the track and the player's state. A group missing from the menu gives index
		// -1, and the lookup fails.
		screen.onContextItemSelected(menu.getItem(groups(menu).indexOf(group)));
		ServiceHost.idle();
	}

	static void option(Activity screen, int id)
	{
		// A RoboMenuItem holding only the id is handed straight to onOptionsItemSelected, without
		// building the options menu.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		ServiceHost.idle();
	}

	static AudioService player()
	{
		return ServiceHost.service(AudioService.class);
	}

	@Test
	public void opensWithItsTracksListed()
	{
		Audio281062 screen= start(Audio281062.class).get();
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Songs 1", screen.getSupportActionBar().getTitle());
		assertEquals("Morning Song", ((TextView) row(screen, 0).findViewById(R.id.title)).getText().toString());
		assertEquals("No track", text(screen, R.id.track_title));
		// No parent screen is listed, so there is no Up arrow; home still leaves the screen
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		option(screen, android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveIt()
	{
		Audio281062 screen= start(Audio281062.class).get();
		row(screen, 0).performClick();
		ServiceHost.idle();
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertEquals("Morning Song", text(screen, R.id.track_title));
		// 0:05 is the shown track length. After 2100 ms of played time, the current time reads
		// 0:02.
		assertEquals("0:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		wait(2100);
		assertEquals("0:02", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		int pausedAt= player().getCurrentPosition();
		click(screen, R.id.play);
		// Resumed, not restarted
		assertTrue(player().getCurrentPosition() >= pausedAt && player().getCurrentPosition() < pausedAt + 500);

		SeekBar seekBar= (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would, and the player's
		// position must then be at least 4000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		ServiceHost.idle();
		assertTrue(player().getCurrentPosition() >= 4000);

		click(screen, R.id.next);
		assertEquals("Evening Song", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Morning Song", player().getNowPlayingText());
		click(screen, R.id.pause);
		// Stopping from paused resets the shown time to 0:00.
		option(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void theTimeBlinksOnlyWhilePaused()
	{
		// Audio281064 had its blink start and stop swapped
		Audio281064 screen= start(Audio281064.class).get();
		row(screen, 0).performClick();
		ServiceHost.idle();
		// Each 500 ms step is one blink phase while paused: the time hides after the first step
		// and shows after the second. While playing, it stays visible.
		View time= screen.findViewById(R.id.time_current);
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(screen, R.id.pause);
		wait(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(screen, R.id.play);
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeThePlayerAndAreRememberedByTheNextStart()
	{
		ActivityController<Audio281068> controller= start(Audio281068.class);
		// Each indicator click changes the player's mode and shows a toast. Over the clicks shown,
		// repeat goes from ALL_TRACKS to OFF to ONE_TRACK.
		click(controller.get(), R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		option(controller.get(), R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		click(controller.get(), R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
		click(controller.get(), R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		// A new process: the modes come from the preferences
		ServiceHost.reset();
		start(Audio281068.class);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
	}

	static void closeDialog()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceHost.idle();
	}

	static String dialogText(int id)
	{
		View view= ShadowDialog.getLatestDialog().findViewById(id);
		// A view that is not VISIBLE reads as null, so tests can tell a hidden field from an empty
		// one.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfBundledAndRemoteTracksAndTheStatusOfAStream()
	{
		Audio281062 screen= start(Audio281062.class).get();
		// Group 6 opens the track-info dialog for the row. For the bundled track 0 it shows the
		// file's tags and description, and the stream status field stays hidden.
		trackMenu(screen, 6, 0);
		assertEquals("Morning Song", dialogText(R.id.title_text));
		assertEquals("Sample Artist", dialogText(R.id.artist_text));
		assertEquals("Sample Album", dialogText(R.id.album_text));
		assertEquals("2016", dialogText(R.id.year_text));
		assertEquals("Bundled track.", dialogText(R.id.description_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));

		closeDialog();
		trackMenu(screen, 6, 2);
		assertEquals("Remote Artist", dialogText(R.id.artist_text));
		assertEquals("2020", dialogText(R.id.year_text));

		closeDialog();
		// A file without tags shows the playlist's title and description
		AudioItem remote= ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
		// The item is changed inside the adapter itself, so the next menu pick reads the new uri.
		remote.uri= "http://localhost:" + MediaServerRule.PORT + "/feed.xml";
		trackMenu(screen, 6, 2);
		assertEquals("Remote Song", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.artist_text));
		assertEquals("A remote file served over HTTP.", dialogText(R.id.description_text));

		closeDialog();
		trackMenu(screen, 6, 3);
		// For the stream in row 3, the status field starts with "Stream is online" and carries the
		// listener and bitrate figures.
		assertTrue(dialogText(R.id.title_text).startsWith("Live Radio"));
		String status= dialogText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Stream is online"));
		assertTrue(status, status.contains("Max listeners: 32") && status.contains("Bitrate: 128 kbps"));
		assertEquals(null, dialogText(R.id.artist_text));
	}

	@Test
	public void aStreamWhoseStatusCannotBeReadShowsItsTextAndIsNotFetchedAgain() throws Exception
	{
		AtomicInteger requests= new AtomicInteger();
		// A server on a free loopback port answers every request with 404 and counts it. The count
		// must stay at 1 after the dialog opens twice, so a failed status is remembered rather
		// than fetched again.
		HttpServer icecast= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		icecast.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, - 1);
			exchange.close();
		});
		icecast.start();
		try
		{
			Audio281065 screen= start(Audio281065.class).get();
			AudioItem stream= ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
			stream.uri= "http://localhost:" + icecast.getAddress().getPort() + "/stream";
			trackMenu(screen, 6, 2);
			assertEquals("Live Radio", dialogText(R.id.title_text));
			assertEquals("A live stream.", dialogText(R.id.description_text));
			// With no readable status, the title and description still show and the status field
			// is hidden.
			assertEquals(null, dialogText(R.id.shoutcast_text));
			closeDialog();
			trackMenu(screen, 6, 2);
			assertEquals("Live Radio", dialogText(R.id.title_text));
			assertEquals(1, requests.get());
		}
		finally
		{
			// stop(0) closes the server without waiting, even when an assertion has failed.
			icecast.stop(0);
		}
	}

	@Test
	public void theRowMenuOffersDownloadsOnlyForRemoteFiles()
	{
		Audio281062 screen= start(Audio281062.class).get();
		// Row 2 is remote and is the only row that offers groups 11 and 12. Once row 0 plays, its
		// group 14 gives way to 15, 16 and 17.
		assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 13, 14, 18, 19), groups(contextMenu(screen, 2)));
		assertEquals(List.of(6, 1, 2, 3, 4, 13, 14, 18, 19), groups(contextMenu(screen, 0)));
		assertEquals(List.of(6, 1, 2, 3, 4, 13, 14, 18, 19), groups(contextMenu(screen, 3)));
		row(screen, 0).performClick();
		ServiceHost.idle();
		assertEquals(List.of(6, 1, 2, 3, 4, 13, 15, 16, 17, 18, 19), groups(contextMenu(screen, 0)));
	}

	@Test
	public void downloadAndPlayPlaysTheCopyWhichOutlivesTheScreenUntilDeleted()
	{
		ActivityController<Audio281062> controller= start(Audio281062.class);
		Audio281062 screen= controller.get();
		// Group 11 downloads row 2 and plays it from the copy, so the player is not streaming and
		// the row state reads "Playing · Downloaded".
		trackMenu(screen, 11, 2);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertEquals(2, player().getPlaylist().getCurrentIndex());
		assertEquals(false, player().isStreaming());
		assertEquals("Playing · Downloaded", ((TextView) row(screen, 2).findViewById(R.id.state)).getText().toString());
		String uri= player().getCurrentItem().uri;
		// AudioCacheService maps the track's uri to the path of the downloaded file.
		File copy= new File(ServiceHost.service(AudioCacheService.class).getFilePath(uri));
		assertTrue(copy.isFile());

		controller.pause().stop().destroy();
		// After shutting ServiceHost down and starting again, row 2 must still show as downloaded.
		// Group 19 then deletes the file and hides the row state.
		ServiceHost.shutDown();
		screen= start(Audio281062.class).get();
		assertEquals("Downloaded", ((TextView) row(screen, 2).findViewById(R.id.state)).getText().toString());
		trackMenu(screen, 19, 2);
		assertEquals(false, copy.exists());
		assertEquals(View.GONE, row(screen, 2).findViewById(R.id.state).getVisibility());
	}

	@Test
	public void theRowMenuPausesStopsAndRewindsTheCurrentTrack()
	{
		Audio281067 screen= start(Audio281067.class).get();
		// Group 14 plays row 0. After 2100 ms, group 18 brings the position back under 100 ms,
		// then 16 pauses, 15 resumes and 17 stops.
		trackMenu(screen, 14, 0);
		wait(2100);
		trackMenu(screen, 18, 0);
		assertTrue(player().getCurrentPosition() < 100);
		trackMenu(screen, 16, 0);
		assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
		assertEquals("Paused", ((TextView) row(screen, 0).findViewById(R.id.state)).getText().toString());
		trackMenu(screen, 15, 0);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		trackMenu(screen, 17, 0);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
	}

	@Test
	public void aTrackBecomesTheNotificationSoundOnceTheUserAllowsIt()
	{
		// The provider is registered under the media store authority, so the copied sound is
		// inserted there and written to its temporary file.
		MediaStoreStandIn mediaStore= Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio281064 screen= start(Audio281064.class).get();
		AppOpsManager appOps= screen.getSystemService(AppOpsManager.class);
		// MODE_ERRORED for OP_WRITE_SETTINGS makes Settings.System.canWrite false. Group 2
		// therefore first shows the permission dialog and, once it is closed, asks for
		// ACTION_MANAGE_WRITE_SETTINGS.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		trackMenu(screen, 2, 2);
		assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		closeDialog();
		Intent askedFor= shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, askedFor.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Allowing the op and returning RESULT_OK moves on to the storage permission request.
		// Granting it sets NOTIFICATION_SOUND to the first media row's uri and fills its file with
		// the remote track's bytes.
		shadowOf(screen).receiveResult(askedFor, Activity.RESULT_OK, null);
		assertTrue(Settings.System.canWrite(screen));
		ServiceHost.idle();
		String[] storage= {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(storage);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		ServiceHost.idle();
		assertEquals("content://media/external/audio/media/1", Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertEquals(new File("stubs/media/remote1.mp3").length(), mediaStore.files.get(0).length());
	}

	@Test
	public void soundsAreRefusedForStreamsWithoutStorageOrPermissionAndRingtonesWithoutAPhone()
	{
		Audio281062 screen= start(Audio281062.class).get();
		String[] storage= {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		trackMenu(screen, 2, 0);
		// Denying the storage permission leaves NOTIFICATION_SOUND unset and starts no service.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage, new int[] {PackageManager.PERMISSION_DENIED});
		ServiceHost.idle();
		assertEquals(null, Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertEquals(null, shadowOf(screen.getApplication()).peekNextStartedService());

		shadowOf(screen.getApplication()).grantPermissions(storage);
		// With storage granted, a live stream in row 3 is refused by toast. With storage
		// unmounted, the alarm sound from group 3 is refused as well.
		trackMenu(screen, 2, 3);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		trackMenu(screen, 3, 0);
		assertEquals("No storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
		// Without a phone, the row menu drops group 1.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(groups(contextMenu(screen, 0)).contains(1));
	}

	@Test
	public void shareSendsTheTrackFromARowOrTheOptionsMenu()
	{
		Audio281062 screen= start(Audio281062.class).get();
		// Group 4 shares a row with a text that holds the title and, for a remote file, its URL.
		// The share option instead shares the playing bundled track by title only.
		trackMenu(screen, 4, 2);
		Intent sent= shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote Song http://localhost:" + MediaServerRule.PORT + "/audio/remote1.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
		row(screen, 0).performClick();
		ServiceHost.idle();
		option(screen, R.id.share);
		assertEquals("Listening to Morning Song", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	static int broadcasts(String action)
	{
		int n= 0;
		// Counts every matching broadcast sent so far in the test, so totals can be compared
		// across restarts.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
				++ n;
		}
		return n;
	}

	@Test
	public void aFeedIsExpandedSavedLoadedOnTheNextStartAndRefreshed()
	{
		String expanded= "com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		ActivityController<Audio281067> controller= start(Audio281067.class);
		assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("remote2", ((TextView) row(controller.get(), 2).findViewById(R.id.title)).getText().toString());
		// The first start expands the feed once and lists its third track as remote2.
		assertEquals(1, broadcasts(expanded));
		controller.pause().stop().destroy();

		ServiceHost.shutDown();
		// Clearing the current playlist after shutting down leaves only the saved file to read.
		// The second start therefore loads once and does not expand again.
		Audio281067_PlaylistManager.setCurrentPlaylist(null);
		Audio281067 screen= start(Audio281067.class).get();
		assertEquals(1, broadcasts("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		assertEquals(1, broadcasts(expanded));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		// Refresh expands again, giving a second EXPANDED broadcast while the row count stays at
		// three.
		option(screen, R.id.refresh);
		assertEquals(2, broadcasts(expanded));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void recreationKeepsThePlayingTrackAndAnOpenTrackInfoDialog()
	{
		ActivityController<Audio281068> controller= start(Audio281068.class);
		row(controller.get(), 1).performClick();
		ServiceHost.idle();
		trackMenu(controller.get(), 6, 0);
		// Recreation keeps row 1, Calm Song, playing, and the open dialog for row 0 comes back
		// with its tags.
		controller.recreate();
		ServiceHost.idle();
		Audio281068 screen= controller.get();
		assertEquals("Calm Song", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Bright Song", dialogText(R.id.title_text));
		assertEquals("Sample Artist", dialogText(R.id.artist_text));

		// A bundled track's tags still load when the screen turns; the device then restores the
		// loading dialog before the feed's list is loaded again
		ActivityController<Audio281067> feed= start(Audio281067.class);
		// An executor that ignores tasks keeps the tag load started from the menu from ever
		// running. Switching back to Runnable::run makes later tasks run at once, so the title
		// seen after recreate and showDialog(3) comes from a load begun again.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		trackMenu(feed.get(), 6, 0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		feed.recreate();
		feed.get().showDialog(3);
		ServiceHost.idle();
		assertEquals("Opening Song", dialogText(R.id.title_text));
	}
}
