/*
 * Runs one MediaPlayer at a time for the bound playlist. Commands arrive through onStartCommand or
 * the setters and pass through play, pause, stop and skip. Starting a track always goes through
 * open, which releases the old player, picks the source (asset, cached copy, else the network) and
 * starts asynchronous preparation, and onPrepared then starts the player. Completion asks the
 * playlist for the next track and either reopens or stops. Every state change passes through
 * setState, which mirrors the state onto the playlist and broadcasts it.
 */
package com.elvenix.MaherZain;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists: bundled assets, remote files (from the offline cache when a copy is
 * there) and live streams. Commands come as intents, state changes go out as broadcasts, and the
 * bound screens read the rest through the getters.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY= "com.elvenix.MaherZain.audio.action.PLAY";
	private static final String ACTION_PAUSE= "com.elvenix.MaherZain.audio.action.PAUSE";
	private static final String ACTION_STOP= "com.elvenix.MaherZain.audio.action.STOP";
	private static final String ACTION_PREVIOUS= "com.elvenix.MaherZain.audio.action.PREVIOUS";
	private static final String ACTION_NEXT= "com.elvenix.MaherZain.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX= "com.elvenix.MaherZain.extra.TRACK_INDEX";

	/** The track that a hand-over with auto start begins with. */
	public int pendingStartIndex;

	private volatile Playlist playlist;
	/**
	 * Volatile so getters called from other threads see the latest value; it is written only in
	 * setState.
	 */
	private volatile PlaybackState state= PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	/**
	 * True only between onPrepared and the next releasePlayer, and it guards every call that needs
	 * a ready player.
	 */
	private volatile boolean prepared;
	/**
	 * Set in open, and true only when the source is the track's own address rather than an asset
	 * or a cached file.
	 */
	private volatile boolean streaming;
	private volatile String nowPlayingText= "";
	private boolean autoStart;
	private Playlist.RepeatMode repeatMode= Playlist.RepeatMode.OFF;
	/**
	 * Null while stopped or after a failure; open replaces it with a fresh instance for every
	 * track.
	 */
	private MediaPlayer player;
	/**
	 * Null until the cache service connects and after it disconnects; cachedFile then finds no
	 * copy, so remote tracks stream.
	 */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Unwraps the service from the ServiceBinder it returns, the same wrapper onBind below
			// hands out for this class.
			cacheService= (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService= null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Stays bound for the service's whole life so open can look up cached copies; onDestroy
		// unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The system may deliver a null intent; a null intent and any unknown action fall through
		// with nothing done.
		String action= intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, - 1));
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action))
			skip(false);
		else if (ACTION_NEXT.equals(action))
			skip(true);
		// After the system kills the service it is not recreated, so a new command has to start it
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * The action strings are private, so screens fetch them here to build the command intents that
	 * onStartCommand reads.
	 */
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Takes the playlist as it is (no copy); playback starts only on PLAY or with auto start. */
	public void setPlaylist(Playlist list)
	{
		playlist= list;
		if (list == null)
			return;
		// The new list takes over the service's current state, so a screen reading the list sees
		// the same value as getPlaybackState.
		list.playbackState= state;
		// Auto start fires only here, only from Stopped and only for a valid pendingStartIndex;
		// otherwise the list waits for PLAY.
		if (autoStart && state == PlaybackState.Stopped && list.isValidIndex(pendingStartIndex))
			play(pendingStartIndex);
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart= autoStart;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public boolean isPrepared()
	{
		// Preparing and Stopped both give false, which keeps the duration, position and seek calls
		// away from a null or unready player.
		return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : - 1;
	}

	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : - 1;
	}

	public void seekTo(int millis)
	{
		if (! isPrepared())
			return;
		player.seekTo(millis);
		// The broadcast carries the requested position, not the one the player settles on.
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.elvenix.MaherZain.extra.SEEK_POSITION", millis));
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Whether the current track comes from the network rather than a bundled or cached file. */
	public boolean isStreaming()
	{
		// The flag keeps its last value after a stop, so the state check masks it.
		return streaming && state != PlaybackState.Stopped;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		// Also kept here so the mode is remembered while no playlist is set; a playlist set later
		// keeps its own mode, and getRepeatMode reports that one.
		repeatMode= mode;
		if (playlist != null)
			playlist.repeatMode= mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Resumes the paused current track, or starts the track at index (the current one, else the first). */
	private void play(int index)
	{
		Playlist list= playlist;
		if (list == null || list.size() == 0)
			return;
		// An out-of-range index such as PLAY's default -1 falls back to the current track, else
		// the first: with current index 3 in a five-track list, PLAY without an index picks 3.
		if (! list.isValidIndex(index))
			index= list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		AudioItem item= list.getItem(index);
		// Resuming needs the same item still loaded; a different item while paused goes through
		// open and starts fresh.
		if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Asking again for the track that is already playing or preparing does nothing, so a
		// repeated PLAY doesn't restart it.
		if ((state == PlaybackState.Playing || state == PlaybackState.Preparing) && AudioItem.areSame(item, currentItem))
			return;
		// The playlist's current index moves before open so that skip and onCompletion continue
		// from this track.
		list.setCurrentIndex(index);
		open(item);
	}

	private void pause()
	{
		// Only Playing can pause; Preparing, Paused and Stopped ignore the request.
		if (state != PlaybackState.Playing)
			return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
		// stopSelf ends the service only once no screen is still bound to it.
		stopSelf();
	}

	private void skip(boolean forward)
	{
		Playlist list= playlist;
		if (list == null || list.size() == 0)
			return;
		// A skip always opens the new current track, so it also starts playback from Stopped or
		// Paused; both directions wrap at the ends.
		if (forward)
			list.next(Playlist.AdvanceReason.MANUAL);
		else
			list.previous();
		open(list.getCurrentItem());
	}

	private void open(AudioItem item)
	{
		// Releasing first also clears prepared, so the getters return -1 until the new track is
		// ready.
		releasePlayer();
		currentItem= item;
		// TRACK_CHANGED goes out after currentItem is set, so receivers can read getCurrentItem
		// while handling it.
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		setState(PlaybackState.Preparing);
		player= new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			// Looked up before the branch, but a bundled asset never uses it.
			String cached= cachedFile(item);
			streaming= false;
			if (item.isAsset())
			{
				String folder= playlist.folder;
				// The uri sits under the playlist's folder, e.g. folder "a" and uri "b.mp3" give
				// "a/b.mp3"; without a folder the uri is used alone.
				try (AssetFileDescriptor afd= getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else if (cached != null)
				player.setDataSource(cached);
			else
			{
				streaming= true;
				player.setDataSource(item.uri);
			}
			// The service stays in Preparing until onPrepared or onError fires.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail(item);
		}
	}

	/** The downloaded copy of a remote track, if the cache holds one. */
	private String cachedFile(AudioItem item)
	{
		// Reports no copy for non-web tracks, while the cache is disconnected, or when the cache
		// lists the address as not cached.
		if (cacheService == null || ! item.hasWebUri() || ! cacheService.isCached(item.uri))
			return null;
		String path= cacheService.getFilePath(item.uri);
		// The record must also point at an existing file; if the file is missing, the track
		// streams.
		return path != null && new File(path).isFile() ? path : null;
	}

	private void fail(AudioItem item)
	{
		// Unlike stop, this leaves the service running and keeps the now-playing text.
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendBroadcast(broadcast("ERROR").putExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE",
			"Unable to play " + (item.title != null && item.title.length() > 0 ? item.title : item.uri)));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Calls from any player other than the current one are ignored.
		if (mp != player)
			return;
		// Set before the Playing broadcast, so isPrepared is already true when receivers get it.
		prepared= true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
			return;
		Playlist list= playlist;
		// next applies the repeat mode: ONE_TRACK reopens the same item, ALL_TRACKS wraps to the
		// start, and OFF past the last track stops.
		if (list != null && list.next(Playlist.AdvanceReason.COMPLETED))
			open(list.getCurrentItem());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
			fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
		// afterwards.
		return true;
	}

	private void releasePlayer()
	{
		prepared= false;
		if (player != null)
		{
			player.release();
			player= null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state= newState;
		Playlist list= playlist;
		if (list != null)
			list.playbackState= newState;
		// Every call broadcasts, even when the state hasn't changed.
		sendBroadcast(broadcast("STATE_CHANGED").putExtra("com.elvenix.MaherZain.extra.STATE", newState.name())
			.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0));
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText= text;
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.elvenix.MaherZain.extra.NOW_PLAYING_TEXT", text));
	}

	private Intent broadcast(String name)
	{
		// setPackage keeps delivery inside this app; receivers match the action prefix together
		// with the default category.
		return new Intent("com.elvenix.MaherZain.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}
}
