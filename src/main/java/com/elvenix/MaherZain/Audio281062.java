/*
 * Drives an audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and forwards play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, while
 * a bound AudioCacheService tracks the tracks' downloads. Both services are bound in onStart and
 * unbound in onStop, and the receivers registered there carry playback state, cache changes and
 * playlist-manager results back into the controls and rows. Expandable playlists go through
 * Audio281062_PlaylistManager with LOAD, EXPAND and SAVE intents, and their results return through
 * PlaylistManagerReceiver, which swaps the new list into the adapter and the service. Shuffle and
 * repeat modes live in shared preferences and are reread on each use, and track context menus lead
 * to track info dialogs, sharing, cache actions and setting a sound after the needed permissions.
 */
package com.elvenix.MaherZain;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's track-selected and
 * track-menu callback, so taps on rows and on the control bar both end up in the methods below.
 */
public class Audio281062 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
	// Synchronizes the cache states of the playlist items with the audio service
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; doInBackground reads playlist, cacheService and
		 * audioService through it, so all three are read from the task's worker thread.
		 */
		Audio281062 activity;
		
		/**
		 * Returns TRUE when any cache entry's downloaded flag or status was changed, which tells
		 * onPostExecute to redraw the rows. Both loops check isCancelled on each index, so a newer
		 * sync started by syncCache stops this one early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result= false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The file is looked for on disk only when the cache-enabled preference is on;
				// when it is off, cachedFileExists stays false, so every entry marked cached is
				// reset to not downloaded.
				boolean autoDelete= CachePreferences.isCacheEnabled();
				boolean backgroundDownloads= CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// isPlaylist is true only when the service holds an equivalent playlist;
					// otherwise playingItem is the empty item, no row matches it, and no row can
					// get a playing, streaming or paused state below.
					boolean isPlaylist= activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem= (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int n= activity.playlist.size();
					for (int i= 0; i < n && ! isCancelled(); ++ i)
					{
						AudioItem item= activity.playlist.getItem(i);
						if (item != null)
						{
							String uri= item.uri;
							boolean isPlayingItem= item.matches(playingItem);
							// Handle stopped files
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem ci= activity.cacheService.getCacheItem(uri);
								// Example: an entry marked cached whose file was deleted, with
								// autoDelete on, fails f.exists(), so setDownloaded(uri, false)
								// runs and result becomes true.
								if (ci.cached)
								{
									boolean cachedFileExists= false;
									if (autoDelete)
									{
										if (activity.cacheService != null && uri != null && uri.length() > 0)
										{
											File f= new File(activity.cacheService.getFilePath(uri));
											if (f.exists())
												cachedFileExists= true;
										}
									}
									if (! cachedFileExists)
									{
										activity.cacheService.setDownloaded(uri, false);
										result= true;
									}
								}
								CacheItem.CacheState state= ci.state;
								// With background downloads on, queued entries are started unless
								// the item is not downloadable or is a live stream; starting a
								// download does not set result.
								if (backgroundDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (! item.type.isLiveStream())
											activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A row left in PLAYING or STREAMING is reset to STOPPED as
									// soon as it is not the current item of the service's
									// equivalent playlist, so a row that stopped being current
									// does not stay marked active.
									if (! isPlaylist || ! isPlayingItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result= true;
									}
								}
							}
							// Handle playing/streaming files
							if (isPlaylist && isPlayingItem)
							{
								// The current item of the service's playlist gets STREAMING or
								// PLAYING from the service's flags, or PAUSED when paused; a
								// stopped service leaves its status as set above. This block runs
								// whether or not the uri already had a cache entry.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result= true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result= true;
									}
								}
								else
								{
									if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										result= true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the missing-file check runs; playback
					// states of the rows are left as they are.
					int n= activity.playlist.size();
					for (int i= 0; i < n && ! isCancelled(); ++ i)
					{
						AudioItem item= activity.playlist.getItem(i);
						if (item != null)
						{
							// Handle stopped files
							String uri= item.uri;
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem ci= activity.cacheService.getCacheItem(uri);
								if (ci.cached)
								{
									boolean cachedFileExists= false;
									if (autoDelete)
									{
										if (activity.cacheService != null && uri != null && uri.length() > 0)
										{
											File f= new File(activity.cacheService.getFilePath(uri));
											if (f.exists())
												cachedFileExists= true;
										}
									}
									if (! cachedFileExists)
									{
										activity.cacheService.setDownloaded(uri, false);
										result= true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask works with Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(result);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bResult= (Boolean)result;
			if (! isCancelled())
			{
				// A cancelled sync never redraws, and an unchanged one skips the redraw.
				if (bResult && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Downloads asked to play start when their file is there; the rows show the new states.
			String action= intent.getAction();
			if (playlist != null && intent.getBooleanExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false)
					&& ("com.elvenix.MaherZain.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.elvenix.MaherZain.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				// indexOfUri gives -1 when the downloaded uri is no longer in the current
				// playlist, and then nothing plays.
				int index= playlist.indexOfUri(intent.getStringExtra("com.elvenix.MaherZain.extra.FROM_URI"));
				if (index != - 1)
				{
					onTrackSelected(index);
				}
			}
			// Once the cache service reports it has loaded, the rows are checked again through a
			// fresh CacheSyncTask.
			if ("com.elvenix.MaherZain.AudioCache.broadcast.LOADED".equals(action))
			{
				syncCache();
			}
			// The adapter receives the current cacheService on every broadcast, which may still be
			// null if the cache connection has not come up yet.
			PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheLoader(cacheService);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Acts only while this screen's playlist is the one in the service, so broadcasts about
	 * another playlist leave these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.elvenix.MaherZain.broadcast.STATE_CHANGED".equals(action))
				{
					String sState= intent.getStringExtra("com.elvenix.MaherZain.extra.STATE");
					intent.getIntExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a state name the enum lacks and
					// NullPointerException when the STATE extra is missing.
					AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(sState);
					switch (state)
					{
						case Playing:
						{
							// Playing refreshes the bar and buttons, restarts the one-second
							// updater through updateSeekBar, and stops the time blink with the
							// time left visible.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null)
							{
								if (currentTimeView != null)
								{
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused:
						{
							// Paused swaps the pause button back to play and makes the current
							// time blink.
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
								blinkHandler.start();
							break;
						}
						case Stopped:
						{
							// seekBar is looked up again here because onStop sets it to null.
							if (seekBar == null)
								seekBar= findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								if (currentTimeView != null)
								{
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop the title is blanked, unless it is unset or already shows
							// the no-track text, which then stays on screen.
							if (statusText == null || statusText.equals(getString(R.string.no_track)))
							{
							}
							else
								setTrackTitle("");
							break;
						}
						case Preparing:
						{
							// Preparing shows the service's now-playing text and the pause button
							// before playback begins, and resets the bar and time to zero.
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkHandler != null)
							{
								if (currentTimeView != null)
								{
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						default:
							break;
					}
					// Every state change redraws the rows so they can reflect the new playback
					// state.
					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.elvenix.MaherZain.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are dropped while seekBar is null, that is, between onStop
					// and the next updateSeekBar.
					if (seekBar != null)
					{
						int position= intent.getIntExtra("com.elvenix.MaherZain.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text= intent.getStringExtra("com.elvenix.MaherZain.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track text; while the service is stopped, any
					// other text becomes an empty title unless the title already reads no-track.
					if (text == null || text.length() == 0)
						text= getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						text= "";
					}
					setTrackTitle(text);
				}
				else if ("com.elvenix.MaherZain.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.elvenix.MaherZain.broadcast.ERROR".equals(action))
				{
					// An error message, when present, replaces the title.
					String text= intent.getStringExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE");
					if (text != null)
						setTrackTitle(text);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.elvenix.MaherZain.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the playlist the manager holds in getCurrentPlaylist, keep
	 * the stored shuffle and repeat modes, and push the list to the service and the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service is bound
				// and either has no playlist or holds one equivalent to the old playlist.
				boolean playlistPlaying= true;
				if (audioService == null)
				{
					playlistPlaying= false;
				}
				else if (audioService.getPlaylist() != null)
				{
					if (! audioService.getPlaylist().isSameAs(playlist))
						playlistPlaying= false;
				}
				Playlist.RepeatMode repeatMode= getRepeatMode();
				Playlist.ShuffleMode shuffleMode= getShuffleMode();
				// The manager hands its result over through a static; null means there is nothing
				// to adopt and the broadcast is ignored.
				Playlist newPlaylist= Audio281062_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist= newPlaylist;
					playlist.repeatMode= repeatMode;
					playlist.shuffleMode= shuffleMode;
					// updateServicePlaylist runs before refreshList so a track already playing
					// keeps its position in the new list.
					updateServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves here; the expanded path below does not, since
					// expandPlaylist already sends SAVE_AFTER_EXPANDING with the EXPAND intent.
					savePlaylist();
					if (playlistPlaying)
					{
						// When the old playlist was the service's, the service is pointed at the
						// new instance and its pending start index reset to 0.
						audioService.setPlaylist(playlist);
						audioService.pendingStartIndex= 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the current time starts blinking
					// again.
					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHandler != null)
								blinkHandler.start();
						}
					}
				}
			}
			else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed or too old load falls back to expanding the playlist from its resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED, without the save, followed by collapsing the
				// refresh progress.
				boolean playlistPlaying= true;
				if (audioService == null)
				{
					playlistPlaying= false;
				}
				else if (audioService.getPlaylist() != null)
				{
					if (! audioService.getPlaylist().isSameAs(playlist))
						playlistPlaying= false;
				}
				Playlist.RepeatMode repeatMode= getRepeatMode();
				Playlist.ShuffleMode shuffleMode= getShuffleMode();
				Playlist newPlaylist= Audio281062_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist= newPlaylist;
					playlist.repeatMode= repeatMode;
					playlist.shuffleMode= shuffleMode;
					updateServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingStartIndex= 0;
					}
				}
				// Collapses the refresh progress whether or not a playlist was adopted.
				hideRefreshAction();
			}
			else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String sPlaylistStatus= intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS");
				if (sPlaylistStatus != null)
				{
					// Only ERROR_EXPANDING collapses the refresh progress; valueOf throws for a
					// status name the enum lacks.
					PlaylistStatus status= PlaylistStatus.valueOf(sPlaylistStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	// Constants and static variables
	private static final String CACHE_FILENAME= "Audio281062_cache.dat";
	/**
	 * File name sent with the FILENAME extra in the LOAD, EXPAND and SAVE intents to the playlist
	 * manager.
	 */
	private static final String PLAYLIST_FILENAME= "Audio281062_playlist.json";
	/**
	 * Id given to each playlist this screen builds, both from resources and before an expansion.
	 */
	private static final String PLAYLIST_ID= "Audio281062/playlist_766743_532887_281062";
	/**
	 * Preferences file for the shuffle and repeat modes; list position, player state and current
	 * track go to getPreferences instead.
	 */
	private static final String PREFS_EXPANDED= "com.elvenix.MaherZain.AudioActivity";
	private static final String PREF_LIST_INDEX= "listIndex";
	private static final String PREF_PLAYER_STATE= "playerState";
	private static final String PREF_CURRENT_ITEM= "currentTrack";
	private static final String PREF_PLAYLIST_MODE= "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE= "REPEAT_MODE";
	// Dialog ids
	private static final int TRACK_INFO= 2;
	private static final int GETTING_TRACK_INFO= 3;
	// Context menu group of the track info item
	private static final int MENU_GROUP_TRACK_INFO= 6;
	/**
	 * Multiplied by 1000L where used, so the one-day max age is computed as a long: 86400 * 1000 =
	 * 86,400,000 milliseconds.
	 */
	private static final int ONE_DAY= 24 * 60 * 60; // seconds per day
	private static final String STATE_STATUS_TEXT= "StatusText";
	private static final String STATE_GETTING_TRACK_INFO= "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML= "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO= "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y= "TrackInfoScrollY";
	private static final String STATE_ACTION_PROGRESS= "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH= "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE= "PlaylistIsExpandable";
	private static boolean firstLaunch= true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentNavigation navigationHelper= new AndromoActivity.ParentNavigation();
	boolean showingTrackInfo; // dialogs are created as needed so need to track it explicitly
	/**
	 * Track info fields shown by onPrepareDialog and kept across recreation by
	 * onSaveInstanceState; a null or empty field hides its section in the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Scroll offset of the track info dialog, saved while it shows and restored by a post in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; onCreate uses its presence after recreation to skip the
	 * one-day max age when loading the playlist.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * Uri compared by isNewHtml: a live stream whose uri equals it skips the network lookup and
	 * gets empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate looks up the app name resource id, used for the fallback share text.
	 */
	int appId= - 1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private int toolbarColor;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * When set, track 0 plays once the service connects or the list refreshes; onCreate resets it
	 * to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * start the progress later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Holds the running CacheSyncTask, which syncCache cancels before starting a new one and
	 * onStop cancels.
	 */
	private CacheSyncTask trackInfoTask;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType= PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private Toast toast= null;
	private View trackInfoView;
	/**
	 * Both start at the same value and are replaced by applyThemeColors, which onCreate and
	 * onToolbarSwatchReady call.
	 */
	private int activeColor= -536870913;
	private int inactiveColor= -536870913;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected so onStart does not
	 * bind twice; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound= false;
	private boolean serviceBinding= false;
	// Context menu sounds groups
	private boolean ringtoneMenuEnabled= true;
	private boolean notificationMenuEnabled= true;
	private boolean alarmMenuEnabled= true;
	private boolean shareMenuEnabled= true;
	// Options menu share action
	private boolean showShareAction= true;
	/**
	 * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
	 * sound request through the settings and permission round-trips; -1 means nothing is pending.
	 */
	private int pendingPermissionType= - 1;
	private int pendingTrackIndex= - 1;
	/**
	 * Flipped on each blink tick to alternate the current time between shown and hidden.
	 */
	private boolean blinkVisible= false;
	private final Handler handler= new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int rotation= - 1;
	private ServiceConnection serviceConnection= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service read through its
			// serviceReference, so the service must return that binder type.
			audioService= (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound= true;
			updateSeekBar();
			// A service already paused when this screen binds makes the current time blink.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null)
					blinkHandler.start();
			}

			// Restore the playlist to the service if it has none
			if (playlist != null && audioService != null)
			{
				Playlist loadedPlaylist= audioService.getPlaylist();
				// A service with no playlist or an empty one gets this playlist with autostart
				// off, so binding alone does not start playback.
				if (loadedPlaylist == null || loadedPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.pendingStartIndex= 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already holds an equivalent playlist, its instance replaces
					// this screen's, so both share one current index and state.
					boolean playlistsEqual= playlist.isSameAs(loadedPlaylist);
					if (playlistsEqual)
					{
						playlist= loadedPlaylist;
						audioService.pendingStartIndex= 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(loadedPlaylist);
					}
				}
				// A play request made before the service was available runs now with track 0.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending= false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound= false;
		}
	};
	/** Brings the rows' cache states in line with the cache and the player. */
	private void syncCache()
	{
		// A running sync is cancelled first, so it stops at its next isCancelled check and skips
		// its redraw.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
		}
		trackInfoTask= new CacheSyncTask();
		trackInfoTask.activity= this;
		trackInfoTask.execute();
	}
	
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * On connect it selects this screen's cache file before the first sync, so the rows are
	 * checked against the right cache.
	 */
	private ServiceConnection cacheConnection= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			cacheService= (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound= true;
			cacheService.selectCache(CACHE_FILENAME);
			syncCache();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound= false;
		}
	};
	/**
	 * Each run of this runnable flips the current time between visible and invisible, starting
	 * with invisible.
	 */
	private BlinkController blinkHandler= new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible= ! blinkVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms on the seek bar while the service is playing; it stops when
	 * playback stops, the service is gone or seekBar is null.
	 */
	private Runnable progressUpdater= new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int position= audioService.getCurrentPosition();
			// getCurrentPosition returns -1 when there is no position; the bar then receives -1,
			// which it clamps to its minimum, and the time reads 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// Set the next time this is activated
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)"; with only a title there
	 * are no parentheses, and a web uri is appended after a space. The result always goes through
	 * the listening_to format string, even for a null item, whose argument is then empty.
	 */
	private String buildNowPlayingText(AudioItem currentItem)
	{
		String text= "";
		if (currentItem != null)
		{
			text= currentItem.title;
			if (text != null && text.length() > 0)
			{
				String artist= currentItem.artist;
				String album= currentItem.album;
				String year= currentItem.year;
				boolean hasArtist= artist != null && artist.length() > 0;
				boolean hasAlbum= album != null && album.length() > 0;
				boolean hasYear= year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
								text += ", " + year;
						}
						else
						{
							if (hasYear)
								text += year;
						}
					}
					text += ")";
				}
				if (currentItem.hasWebUri())
				{
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else
			{
				// An item without a title is described by its uri alone, or by an empty argument
				// when the uri is null or empty.
				text= currentItem.uri;
				if (text == null || text.length() <= 0)
					text= "";
				else
					text= currentItem.uri;
			}
		}
		text= getString(R.string.listening_to, text);
		return text;
	}
	
	// Handles a click on a track.
	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indices are ignored; playTrack also makes the index current in the playlist.
		if (index >= 0)
		{
			playTrack(index);
			String name= getEventName();
			String aid= getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// The menu is built only for a valid index, and each entry carries the row index as its
		// item id, which onContextItemSelected reads back; groups 1 to 4 and MENU_GROUP_TRACK_INFO
		// select the action.
		boolean createMenu= false;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem currentItem= playlist.getItem(index);
				String title= getString(R.string.audio_context_menu_title);
				if (currentItem != null)
				{
					title= currentItem.title;
					menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				menu.setHeaderTitle(title);
				createMenu= true;
			}
		}
		
		if (createMenu)
		{
			// The ringtone entry is left out when the device reports no phone type.
			boolean hasPhone= hasPhone();
			if (ringtoneMenuEnabled && hasPhone)
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio281062_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res= getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If android system settings result then do the pending action for set audio
		if (requestCode == 50)
		{
			boolean canWrite= canWriteSettings();
			if (canWrite)
			{
				// Both pending values must still be set; cancelling an earlier dialog resets them
				// to -1 and ends the chain here.
				if (pendingPermissionType != - 1 && pendingTrackIndex != - 1)
					requestStoragePermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				// Without the permission the pending request is dropped.
				pendingPermissionType= - 1;
				pendingTrackIndex= - 1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		// Play, pause and stop need the bound service and do nothing before it connects.
		if (view == null) return;
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService == null)
					break;
				
				// Play hands the whole playlist to the service and starts the playlist's current
				// index, so it plays the row last tapped or reached with prev or next.
				audioService.setPlaylist(playlist);
				audioService.pendingStartIndex= 0;
				
				// Play explicitly the playlist item selected
				Intent serviceIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex= 0;
				if (playlist != null)
				{
					currentIndex= playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", currentIndex);
				serviceIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				
				String name= getEventName();
				String aid= getActivityTitleForAnalytics();
				break;
			}
			case R.id.pause:
			{
				if (audioService == null)
					break;
				Intent serviceIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				break;
			}
			case R.id.stop:
			{
				if (audioService == null)
					break;
				Intent serviceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				break;
			}
			case R.id.prev:
			{
				// When this playlist is the service's, the service steps; otherwise only the local
				// current index moves and the rows redraw, without starting playback.
				if (isPlaylistPlaying())
				{
					Intent serviceIntent= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
					playlist.previous();
					
					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			}
			case R.id.next:
			{
				if (isPlaylistPlaying())
				{
					Intent serviceIntent= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns to
				// SEQUENTIAL.
				Playlist.ShuffleMode mode= getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
				// new mode.
				Playlist.RepeatMode mode= getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		// The item id is the row index and the group id picks the action; an id of -1 or an
		// unknown group goes to the base class.
		int index= item.getItemId();
		if (index != - 1)
		{
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm share one path: with system settings writable
				// the storage permission is checked next, otherwise the write-settings screen
				// comes first; the numbers 1, 2 and 3 later serve as permission request codes.
				case 1: // Ringtone
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSetSound(1, index);
						}
						else
						{
							requestWriteSettingsAndSetSound(1, index);
						}
					}
					break;
				}
				case 2: // Notification
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSetSound(2, index);
						}
						else
						{
							requestWriteSettingsAndSetSound(2, index);
						}
					}
					break;
				}
				case 3: // Alarm
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSetSound(3, index);
						}
						else
						{
							requestWriteSettingsAndSetSound(3, index);
						}
					}
					break;
				}
				case 4: // Share
				{
					if (shareMenuEnabled)
					{
						Intent sendIntent= null;
						if (playlist == null)
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else
						{
							AudioItem currentItem= playlist.getItem(index);
							if (currentItem == null)
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
							}
							else
							{
								// Falls back to the app-name text only when buildNowPlayingText
								// returns an empty string.
								String text= buildNowPlayingText(currentItem);
								if (text.length() == 0)
									text= getString(R.string.listening_to, AppUtils.getAppName(this, appId));
								sendIntent= new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				}
				case MENU_GROUP_TRACK_INFO: // Track info
				{
					if (playlist != null)
					{
						AudioItem audioItem= playlist.getItem(index);
						if (audioItem != null)
						{
							// Stored before showDialog because onPrepareDialog reads
							// pendingTrackInfoItem to start the lookup.
							pendingTrackInfoItem= audioItem;
							showDialog(GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Groups 11 and 12 download the item, skipping live streams and items that are not
				// downloadable; they differ only in the third download argument and the AUTOPLAY
				// extra, true for 11 and false for 12. Without a bound cache service the request
				// goes as a DOWNLOAD intent.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem= playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent serviceIntent=
									new Intent("com.elvenix.MaherZain.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							String name= getEventName();
							String aid= getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem= playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent serviceIntent=
									new Intent("com.elvenix.MaherZain.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Group 13 cancels the item's download, and only with a bound cache service.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem= playlist.getItem(index);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				case 14:
				{
					// Groups 14 and 15 both play the row.
					playTrack(index);
					String name= getEventName();
					String aid= getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(index);
					String name= getEventName();
					String aid= getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Groups 16 and 17 pause or stop the service, only when the row is the current
					// item of the playing playlist; autostart is turned off first.
					if (audioService != null && playlist != null)
					{
						boolean playlistPlaying= playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisItem= (playlistPlaying ? playlist.isCurrentIndex(index) : false);
						if (playingThisItem)
						{
							audioService.pendingStartIndex= 0;
							audioService.setAutoStart(false);
							Intent serviceIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean playlistPlaying= playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisItem= (playlistPlaying ? playlist.isCurrentIndex(index) : false);
						if (playingThisItem)
						{
							audioService.pendingStartIndex= 0;
							audioService.setAutoStart(false);
							Intent serviceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Group 18 seeks the current item back to 0 and sets the row's cache
						// priority to 0; for any other row only the priority changes, and then
						// only with a bound cache service.
						boolean playlistPlaying= playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisItem= (playlistPlaying ? playlist.isCurrentIndex(index) : false);
						boolean uiUpdateNeeded= false;
						if (playingThisItem)
						{
							audioService.pendingStartIndex= 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPriority(playlist.getUri(index), 0);
							uiUpdateNeeded= true;
						}
						else if (cacheService != null)
						{
							cacheService.setPriority(playlist.getUri(index), 0);
							uiUpdateNeeded= true;
						}
						if (uiUpdateNeeded)
						{
							RecyclerView.Adapter adapter= recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem= playlist.getItem(index);
						if (audioItem != null)
						{
							// Group 19 deletes the cached file, directly or through a DELETE
							// intent when the cache service is not bound.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent serviceIntent=
									new Intent("com.elvenix.MaherZain.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group reports true, even when its guard skipped the action.
			result= true;
		}
		else
			result= super.onContextItemSelected(item);
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio281062_activity_title);

		// The control bar stub is inflated before the buttons are looked up, so the lookups below
		// can find them.
		ViewStub stub= findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own layout id, which onToolbarSwatchReady
			// looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View mainView= stub.inflate();
			if (mainView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton= findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton= findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button= findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button= findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		
		button= findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		
		button= findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// The layout must contain R.id.recycler; the calls below use it without a null check.
		recyclerView= findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Set to indicate the layout size does not change
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appId == - 1)
			appId= AppUtils.getAppNameResId(this);
		
		boolean gettingTrackInfo= false;
		// Restores the track info dialog state, the status title and the refresh flags, so a
		// recreated screen can reopen an open dialog or a pending lookup.
		if (savedInstanceState != null)
		{
			showingTrackInfo= savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml= savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem= savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				gettingTrackInfo= true;
			trackTitle= savedInstanceState.getString("TrackInfoTitle");
			trackAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackArtist= savedInstanceState.getString("TrackInfoArtist");
			trackYear= savedInstanceState.getString("TrackInfoYear");
			trackShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY= savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText= savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady= savedInstanceState.getBoolean(STATE_ACTION_PROGRESS);
			needRefreshAction= savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable= savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		
		refreshPending= false;
		
		// When the manager is idle this screen starts the work itself: expandable playlists load
		// the saved file, others are built directly from the resource arrays.
		if (! Audio281062_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine whether this playlist needs to be expanded or can be loaded as a file list
			playlistExpandable=
				Playlist.isExpandable(this, R.array.Audio281062_track_types, R.array.Audio281062_track_files);
			if (playlistExpandable)
			{
				needRefreshAction= true;
				// Try to load previously expanded playlist {expanded only once a day}
				long nMaxAgeMillis= 0;
				// The saved list is accepted if at most one day old; while a track info dialog or
				// lookup is being restored, 0 is passed instead.
				if (! showingTrackInfo && ! gettingTrackInfo)
					nMaxAgeMillis= ONE_DAY * 1000L; // max age one day
				loadPlaylist(nMaxAgeMillis);
			}
			else
			{
				// Build playlist
				Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
				builder.id= PLAYLIST_ID;
				builder= builder.addTracks(this, R.array.Audio281062_track_files, R.array.Audio281062_track_titles,
					R.array.Audio281062_track_descriptions, R.array.Audio281062_track_types);
				builder.expandMode= Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode= getShuffleMode();
				builder.repeatMode= getRepeatMode();
				builder.ownerClassName= getClass().getName();
				playlist= builder.build();
				refreshList();
			}
		}
		else
		{
			// With the manager busy, only the refresh flags are set up and progress shown while an
			// expansion runs; the result arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				// Determine whether this playlist needs to be expanded or can be loaded as a file list
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio281062_track_types, R.array.Audio281062_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean bExpanding= Audio281062_PlaylistManager.isExpanding(this);
			if (bExpanding)
			{
				showRefreshAction();
			}
		}
		
		// Volume buttons to modify audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display Ads
		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Get the screen rotation
		Display display= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation= display.getRotation();
		
		// Apply colors
		applyThemeColors(- 1);
	}
	
	/**
	 * Dialogs made by showDialog are kept until removeDialog, so their contents are filled in
	 * onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog= null;
		ProgressDialog progressDialog;
		switch (id)
		{
			case TRACK_INFO:
			{
				LayoutInflater inflater= LayoutInflater.from(this);
				trackInfoView= inflater.inflate(R.layout.audio_track_info, null);
				
				dialog= new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface di, int which)
						{
							// OK and cancel both clear showingTrackInfo, which onSaveInstanceState
							// stores for recreation.
							showingTrackInfo= false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							showingTrackInfo= false;
						}
					})
					.create();
				break;
			}
			case GETTING_TRACK_INFO:
			{
				ProgressDialog progress= new ProgressDialog(this);
				dialog= progress;
				progressDialog= progress;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling the progress dialog stops the lookup, forgets the item and
						// removes the dialog so a later request builds a new one.
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader= null;
							pendingTrackInfoItem= null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				dialog= super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
		// The share item is forced into the toolbar with its icon, or removed when showShareAction
		// is off.
		if (showShareAction)
		{
			MenuItem item= optionsMenu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			optionsMenu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; progress requested before
		// the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem= optionsMenu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem= null;
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, optionsMenu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// If a track info loading is taking place cancel it
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader= null;
		}
		pendingTrackInfoItem= null;
		
		audioService= null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result= false;
		switch (item.getItemId())
		{
			// Always reports that there is no current track.
			case R.id.goto_current_track:
			{
				result= true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Shuffle items leave result false, so the base class also receives them.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat items count as handled only with a playlist; without one the base class
			// receives them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result= true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result= true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result= true;
				}
				break;
			}
			case R.id.refresh:
			{
				result= true;
				// Refresh saves the list position first, then asks the manager to expand again and
				// shows progress.
				savePreferences();
				expandPlaylist();
				String name= getEventName();
				String aid= getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				result= true;
				break;
			}
			case R.id.share:
			{
				// With a prepared service the text is the service's now-playing text, skipping the
				// no-track text, plus a web uri; otherwise it is built from the playlist's current
				// item. Example: no service and current index -1 leave the text empty, so the
				// app-name fallback is shared.
				String text= "";
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle= audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
						text= getString(R.string.listening_to, trackTitle);
					AudioItem currentItem= audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem= playlist.getCurrentItem();
						text= buildNowPlayingText(currentItem);
					}
				}
				if (text.length() == 0)
					text= getString(R.string.listening_to, AppUtils.getAppName(this, appId));
				Intent sendIntent= new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result= true;
				break;
			}
		}
		if (! result)
			result= super.onOptionsItemSelected(item);
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Preferences are saved on every pause, and retainingInstance is cleared after a
		// configuration-change retain.
		savePreferences();
		retainingInstance= false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO)
		{
			// Each section, artist, album, year, stream status and description, is hidden together
			// with its heading and line when its field is null or empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView view= trackInfoView.findViewById(R.id.title_text);
				if (view != null)
				{
					// A missing title shows the no-title text rather than an empty line.
					if (trackTitle == null || trackTitle.length() <= 0)
						view.setText(getString(R.string.track_has_no_title));
					else
						view.setText(trackTitle);
				}
				
				// Artist
				View artistHead= trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadLine= trackInfoView.findViewById(R.id.artist_line);
				TextView artistText= trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist == null || trackArtist.length() <= 0)
				{
					if (artistHead != null)
						artistHead.setVisibility(View.GONE);
					if (artistHeadLine != null)
						artistHeadLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				else
				{
					if (artistHead != null)
						artistHead.setVisibility(View.VISIBLE);
					if (artistHeadLine != null)
						artistHeadLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				// Album
				View albumHead= trackInfoView.findViewById(R.id.album_heading);
				View albumHeadLine= trackInfoView.findViewById(R.id.album_line);
				TextView albumText= trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum == null || trackAlbum.length() <= 0)
				{
					if (albumHead != null)
						albumHead.setVisibility(View.GONE);
					if (albumHeadLine != null)
						albumHeadLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				else
				{
					if (albumHead != null)
						albumHead.setVisibility(View.VISIBLE);
					if (albumHeadLine != null)
						albumHeadLine.setVisibility(View.VISIBLE);
					if (albumText != null){
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				// Year
				View yearHead= trackInfoView.findViewById(R.id.year_heading);
				View yearHeadLine= trackInfoView.findViewById(R.id.year_line);
				TextView yearText= trackInfoView.findViewById(R.id.year_text);
				if (trackYear == null || trackYear.length() <= 0)
				{
					if (yearHead != null)
						yearHead.setVisibility(View.GONE);
					if (yearHeadLine != null)
						yearHeadLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				else
				{
					if (yearHead != null)
						yearHead.setVisibility(View.VISIBLE);
					if (yearHeadLine != null)
						yearHeadLine.setVisibility(View.VISIBLE);
					if (yearText != null){
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				// Shoutcast
				View shoutcastHead= trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadLine= trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText= trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast == null || trackShoutcast.length() <= 0)
				{
					if (shoutcastHead != null)
						shoutcastHead.setVisibility(View.GONE);
					if (shoutcastHeadLine != null)
						shoutcastHeadLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				else
				{
					if (shoutcastHead != null)
						shoutcastHead.setVisibility(View.VISIBLE);
					if (shoutcastHeadLine != null)
						shoutcastHeadLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null){
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				
				// Description
				View descriptionHead= trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadLine= trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText= trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() <= 0)
				{
					if (descriptionHead != null)
						descriptionHead.setVisibility(View.GONE);
					if (descriptionHeadLine != null)
						descriptionHeadLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHead != null)
						descriptionHead.setVisibility(View.VISIBLE);
					if (descriptionHeadLine != null)
						descriptionHeadLine.setVisibility(View.VISIBLE);
					if (descriptionText != null){
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is restored in a post so it runs after layout, when the
						// scroll view knows its content height; it only happens when a description
						// is shown.
						final ScrollView scrollView= trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO)
		{
			final AudioItem item= pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams are queried with ShoutcastInfoTask unless the uri equals
				// lastBadHtml, in which case empty info shows at once.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.pendingTrackInfoItem= item;
						ItemResultCallback callback= new Audio281062_PlaylistCallbackHandler(this, item);
						ShoutcastInfoTask task= new ShoutcastInfoTask(callback);
						this.trackInfoLoader= task;
						String uri= item.uri;
						task.execute(new String[] { uri });
					}
					else
						showTrackInfo(item, ItemResult.empty());
				}
				else
				{
					this.pendingTrackInfoItem= item;
					TrackInfoListener callback= new Audio281062_TrackInfoLoadedListener(this, item);
					// Asset tracks are opened here with the playlist folder as prefix, e.g. folder
					// "audio" and uri "a.mp3" give "audio/a.mp3".
					if (item.isAsset())
					{
						AssetTrackInfoTask task= new AssetTrackInfoTask(callback);
						trackInfoLoader= task;
						try
						{
							String filename= item.uri;
							String folder= playlist != null ? playlist.folder : null;
							if (folder != null && ! "".equals(folder))
								filename= folder + "/" + filename;
							AssetFileDescriptor afd= getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoLoader= null;
							pendingTrackInfoItem= null;
							// If the asset cannot be opened, the progress dialog is removed and
							// empty info shown in a post, since this runs inside onPrepareDialog.
							if (handler != null)
							{
								Runnable r= new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(GETTING_TRACK_INFO);
										showTrackInfo(item, ItemResult.empty());
									}
								};
								handler.post(r);
							}
						}
					}
					else
					{
						// Other items are fetched by uri through RemoteTrackInfoTask.
						RemoteTrackInfoTask task= new RemoteTrackInfoTask(callback);
						trackInfoLoader= task;
						String uri= item.uri;
						task.execute(new String[] { uri });
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the progress dialog removes
				// itself in a post.
				if (handler != null)
				{
					Runnable r= new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(GETTING_TRACK_INFO);
						}
					};
					handler.post(r);
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes.
		MenuItem shuffleModeMenu= menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu shuffleModeSub= shuffleModeMenu.getSubMenu();
			if (shuffleModeSub != null)
			{
				Playlist.ShuffleMode mode= getShuffleMode();
				int modeMenu= R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeMenu= R.id.shuffle_mode_off;
				}
				MenuItem mi= shuffleModeSub.findItem(modeMenu);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		MenuItem repeatModeMenu= menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu repeatModeSub= repeatModeMenu.getSubMenu();
			if (repeatModeSub != null)
			{
				Playlist.RepeatMode mode= getRepeatMode();
				int modeMenu= R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						modeMenu= R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeMenu= R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenu= R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem mi= repeatModeSub.findItem(modeMenu);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 are the permission types passed as request codes by
		// requestStoragePermissionAndSetSound; a grant sets the pending track as ringtone,
		// notification or alarm sound.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared after every result, granted or not, and for other request
		// codes too.
		pendingPermissionType= - 1;
		pendingTrackIndex= - 1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			
			// The PlaylistManager may have finished while this activity was stopped,
			//   so check its status here.
			PlaylistStatus status= Audio281062_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// A finished expansion starts another expansion, and a finished save loads the
				// saved file if it is at most one day old.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Try to load previously expanded playlist if not more than one day old
				long nMaxAgeMillis= ONE_DAY * 1000L; // max age one day
				loadPlaylist(nMaxAgeMillis);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance= true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is stored only while a lookup runs, so onCreate can tell from its
		// presence that a lookup was under way.
		if (pendingTrackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view= trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				// The live scroll offset is read only while the dialog is shown; otherwise no
				// offset is stored and onCreate restores 0.
				trackInfoScrollY= view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Save track info
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean(STATE_ACTION_PROGRESS, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The cache service is flagged bound before it connects, so a second onStart does not bind
		// it again.
		if (! cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			cacheBound= true;
		}
		if (cacheReceiver == null)
		{
			cacheReceiver= new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, AudioCacheService.changeFilter());
		}
		
		playerType= PodcastPreferences.getPlayerType(this);
		
		// The audio service is bound with a START intent; serviceBinding stays set until onStop
		// clears it.
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding= true;
			Intent serviceIntent= new Intent("com.elvenix.MaherZain.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.elvenix.MaherZain.broadcast.STATE_CHANGED");
			filter.addAction("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvenix.MaherZain.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvenix.MaherZain.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvenix.MaherZain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver= new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvenix.MaherZain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver= new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver= new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls if the service is already connected; otherwise onServiceConnected
		// does this on connect.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Undoes onStart: unbinds both services, unregisters the four receivers and cancels the
		// cache sync.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound= false;
			cacheService= null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver= null;
		}

		// Call savePlaylist() only if the playlist is not saved already
		if (playlistExpandable && ! Audio281062_PlaylistManager.isSavingOrExpanding(this))
		{
			// Playlists built from resources are not saved here.
			savePlaylist();
		}
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask= null;
		}
		
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound= false;
			serviceBinding= false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver= null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver= null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver= null;
		}
		
		// Cached views are dropped so later calls look them up again; currentTimeView and
		// totalTimeView are kept.
		trackTitleView= null;
		seekBar= null;
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int darkColor)
	{
		// -1 means no swatch color, so the control bar keeps its background, but colors are still
		// reapplied with darkColor, which falls back to the theme when it is -1 too.
		if (color != -1)
		{
			toolbarColor= color;
			LinearLayout linearLayout= findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Private methods:
	
	private void applyThemeColors(int color)
	{
		// The active color is the given one, or the contrast color of the toolbar theme's primary
		// color for -1; without that theme attribute it keeps its previous value. Inactive is
		// derived from primary and active, and equals active when the attribute is missing.
		if (color == - 1)
		{
			int themeResId= ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int prime= ThemeUtils.getThemePrimaryColor(this, themeResId); // Primary color for the theme
				activeColor= ThemeUtils.getContrastColor(prime);
			}
		}
		else
			activeColor= color;
		inactiveColor= activeColor;
		int themeResId= ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			int prime= ThemeUtils.getThemePrimaryColor(this, themeResId); // Primary color for the theme
			inactiveColor= ThemeUtils.getInactiveColor(prime, activeColor);
		}
		
		// Color play and pause buttons
		ImageView pa= findViewById(R.id.play);
		if (pa != null)
			pa.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		pa= findViewById(R.id.pause);
		if (pa != null)
			pa.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Color title
		TextView tc= findViewById(R.id.track_title);
		if (tc != null)
			tc.setTextColor(activeColor);
		tc= findViewById(R.id.time_current);
		if (tc != null)
			tc.setTextColor(activeColor);
		// Color prev, next, shuffle and repeat buttons
		pa= findViewById(R.id.prev);
		if (pa != null)
			pa.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		pa= findViewById(R.id.next);
		if (pa != null)
			pa.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		pa= findViewById(R.id.indicator_shuffle);
		if (pa != null)
			pa.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		pa= findViewById(R.id.indicator_repeat);
		if (pa != null)
			pa.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		tc= findViewById(R.id.time_total);
		if (tc != null)
			tc.setTextColor(activeColor);
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite= true;
		// Settings.System.canWrite exists from API 23; earlier versions return true without a
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite= Settings.System.canWrite(this);
		return canWrite;
	}
	
	private void expandPlaylist()
	{
		Intent serviceIntent= new Intent("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio281062_PlaylistManager.class);

		// Expand playlist
		{
			// A playlist with only the id, modes and owner is set as the manager's current
			// playlist before the EXPAND intent, which carries the resource ids of the files,
			// titles, descriptions and types.
			Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
			builder.id= PLAYLIST_ID;
			builder.expandMode= Playlist.ExpandMode.AUTOMATIC;
			builder.shuffleMode= getShuffleMode();
			builder.repeatMode= getRepeatMode();
			builder.ownerClassName= getClass().getName();
			Playlist p= builder.build();
			Audio281062_PlaylistManager.setCurrentPlaylist(p);
		}

		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281062_track_files);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281062_track_titles);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio281062_track_descriptions);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio281062_track_types);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		showRefreshAction();
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored mode name, or OFF when none is stored, comes first; playlist, service and OFF
		// are consulted only when no mode came from preferences.
		Playlist.RepeatMode repeatMode= null;
		SharedPreferences prefs= getSharedPreferences(PREFS_EXPANDED, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String sRepeatMode= prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode= Playlist.RepeatMode.valueOf(sRepeatMode);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode= playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode= audioService.getRepeatMode();
			}
			else
			{
				repeatMode= Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode= null;
		SharedPreferences prefs= getSharedPreferences(PREFS_EXPANDED, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String sShuffleMode= prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode= Playlist.ShuffleMode.valueOf(sShuffleMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode= playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode= audioService.getShuffleMode();
			}
			else
			{
				shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private boolean hasPhone()
	{
		// A phone is assumed when there is no TelephonyManager; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean hasPhone= true;
		TelephonyManager telephonyManager=  (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType= telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasPhone= false;
		}
		return hasPhone;
	}
	
	private void hideRefreshAction()
	{
		// startProgressWhenReady is cleared so a later onCreateOptionsMenu does not restart the
		// progress.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady= false;
	}
	
	private boolean isNewHtml(String uri)
	{
		// True for a non-null uri that differs from lastBadHtml; a null uri gives false.
		boolean result= false;
		if (uri != null)
		{
			if (! uri.equals(lastBadHtml))
				result= true;
		}
		return result;
	}
	
	private boolean isPlaylistPlaying()
	{
		// True only when the service is bound and holds a playlist equivalent to this screen's by
		// isSameAs, whatever its playback state.
		boolean isPlaying= false;
		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()))
				{
					isPlaying= true;
				}
			}
		}
		return isPlaying;
	}
	
	private void loadPlaylist(long nMaxAgeMillis)
	{
		// Asks the manager to load the saved file if no older than nMaxAgeMillis; the answer comes
		// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent= new Intent("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.LOAD", null, this,
			Audio281062_PlaylistManager.class);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAgeMillis);
		startService(serviceIntent);
	}
	
	private void playTrack(int index)
	{
		// The index becomes current before anything else, so the row is marked current even
		// without a service; an index the adapter cannot map to an item stops here.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item= (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item == null)
			return;
		
		if (audioService == null) return;
		// The service receives the whole playlist and an explicit TRACK_INDEX, so the tapped row
		// plays even if another playlist was in the service.
		audioService.setPlaylist(playlist);
		audioService.pendingStartIndex= 0;
		audioService.setAutoStart(false);
		
		// Play explicitly the playlist item selected
		Intent audioServiceIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		audioServiceIntent.putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", index);
		startService(audioServiceIntent);
		
		// Cleared so that updateSeekBar sets the title from the service again.
		trackTitleView= null;
		// If the service is unbound, the same play intent is used to bind it again.
		if (! serviceBound)
		{
			serviceBinding= true;
			bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getSoundTypeName(int type)
	{
		String typeName= "";
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName= getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName= getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName= getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity as context and both listeners; later
			// calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter= new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio281062);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// Scrolls back to the position saved by savePreferences, or 0 when none was saved.
			SharedPreferences prefs= getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int nListIndex= prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(nListIndex);
			}

			// If applying the playlist after updating the list then play the first file
			if (refreshPending && playlist != null && audioService != null)
			{
				// Track 0 plays only if the service is stopped, or paused on another playlist; a
				// paused equivalent playlist is left alone.
				boolean playlistPlaying= playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistPlaying))
				{
					playTrack(0);
				}
				refreshPending= false;
			}
		}
	}
	
	private void requestStoragePermissionAndSetSound(int permissionType, int index)
	{
		// The request is stored first, because the rationale dialog and onRequestPermissionsResult
		// read it later.
		pendingPermissionType= permissionType;
		pendingTrackIndex= index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShowRationale= ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// With a rationale the dialog asks first: OK requests the permission using
			// pendingPermissionType as request code, any other button or a cancel drops the
			// request.
			if (shouldShowRationale)
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio281062.this, new String[]
										{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionType= - 1;
									pendingTrackIndex= - 1;
									break;
								}
								default:
								{
									pendingPermissionType= - 1;
									pendingTrackIndex= - 1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType= - 1;
							pendingTrackIndex= - 1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionType);
		}
		else
		{
			// With the storage permission already held, the sound is set at once and the pending
			// values cleared.
			switch (permissionType)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType= - 1;
			pendingTrackIndex= - 1;
		}
	}
	
	private void requestWriteSettingsAndSetSound(int permissionType, int index)
	{
		pendingPermissionType= permissionType;
		pendingTrackIndex= index;
		
		// OK opens the system write-settings screen for this package with request code 50, handled
		// in onActivityResult; other buttons or a cancel drop the request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elvenix.MaherZain"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType= - 1;
						pendingTrackIndex= - 1;
						break;
					}
					default:
					{
						pendingPermissionType= - 1;
						pendingTrackIndex= - 1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType= - 1;
				pendingTrackIndex= - 1;
			}
		});
	}
	
	private void savePlaylist()
	{
		Intent serviceIntent= new Intent("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.SAVE", null, this,
			Audio281062_PlaylistManager.class);
		serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static before the SAVE intent, which
		// carries only the file name.
		Audio281062_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, 0 when none is; player state and current index
			// are added only when a playlist exists.
			int listIndex= layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == - 1)
				listIndex= 0;
			
			SharedPreferences prefs= getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit= prefs.edit();
				if (edit != null)
				{
					edit.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(PREF_CURRENT_ITEM, playlist.getCurrentIndex());
					}
					// commit writes the preferences synchronously before returning.
					edit.commit();
				}
			}
		}
	}
	
	private void setAsSound(final int index, int type)
	{
		final String state= Environment.getExternalStorageState();
		// Needs mounted external storage, a playlist, a valid index and an item that is not a live
		// stream; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item= null;
				if (playlist.isValidIndex(index))
					item= playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String sError= getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone is refused on a device without phone; notification and alarm
						// sounds are allowed on any device.
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, playlist folder and RingtoneManager type go to
							// SetRingtoneService, whose RINGTONE_SET and ERROR actions
							// SetRingtoneReceiver is registered for.
							Intent serviceIntent= new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.elvenix.MaherZain.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.elvenix.MaherZain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView= findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Applies the mode to service and playlist, updates the icon and stores its name, which
		// getRepeatMode reads back; a null or empty message skips the toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode= mode;
		updateRepeatIndicator(mode);
		// Save preference
		SharedPreferences prefs= getSharedPreferences(PREFS_EXPANDED, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit= prefs.edit();
			if (edit != null)
			{
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Update the playlist (even if not active, so the preference will be correct when this activity resumes)
		if (playlist != null)
		{
			playlist.shuffleMode= mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reshuffles the local playlist on every call.
				playlist.shuffle();
			}
		}
		// Update the playlist in the service
		Playlist audioPlaylist= null;
		if (audioService != null)
			audioPlaylist= audioService.getPlaylist();
		if (audioPlaylist != null)
		{
			// The service's playlist is reshuffled only if its order differs from the local one
			// after the local shuffle, and always when there is no local playlist.
			boolean changePlaylist= true;
			audioPlaylist.shuffleMode= mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					changePlaylist= ! audioPlaylist.hasSameOrder(playlist);
				}
				if (changePlaylist)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save preference
		SharedPreferences prefs= getSharedPreferences(PREFS_EXPANDED, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit= prefs.edit();
			if (edit != null)
			{
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView= findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setTrackTitle(String text)
	{
		statusText= text;
		// statusText keeps the last title even without a view, so onSaveInstanceState can store
		// it.
		if (trackTitleView == null)
			trackTitleView= findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}
	
	private void showRefreshAction()
	{
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// kept for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady= false;
		}
		else
			startProgressWhenReady= true;
	}
	
	// Reuses a single toast for the messages
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with an empty text; later messages replace the text of the same toast.
			if (toast == null)
				toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/** The track-info lookup has ended. */
	void clearTrackInfo()
	{
		trackInfoLoader= null;
	}

	/** New track-info fields start at the top of the dialog. */
	void refreshTrackInfoFields()
	{
		trackInfoScrollY= 0;
	}

	/** No track is waiting for its info any more. */
	void updateTrackInfoDisplay()
	{
		pendingTrackInfoItem= null;
	}

	void showTrackInfo(final AudioItem item, final ItemResult data)
	{
		// Clears the loader and pending item at once, then fills the fields and shows the dialog
		// in a post on the handler made on the main thread.
		trackInfoLoader= null;
		pendingTrackInfoItem= null;
		if (handler != null)
		{
			Runnable r= new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO);
					// An empty result shows only the track title; otherwise the song title follows
					// after a blank line, and the status section gets online state, listener
					// counts, peak, maximum and bitrate, one per line.
					if (data == null || data == ItemResult.empty())
					{
						trackTitle= item.title;
						trackShoutcast= "";
					}
					else
					{
						String la= System.getProperty("line.separator");
						if (data.getSongTitle().length() > 0)
							trackTitle= item.title + la + la + data.getSongTitle();
						else
							trackTitle= item.title;
						trackShoutcast=
							(data.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + la +
							getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + la +
							getString(R.string.metadata_peak_listeners, data.peakListeners) + la +
							getString(R.string.metadata_max_listeners, data.maxListeners) + la +
							getString(R.string.metadata_bitrate, data.bitrate);
					}
					trackArtist= "";
					trackAlbum= "";
					trackYear= "";
					trackDescription= item.description;
					trackInfoScrollY= 0;
					showingTrackInfo= true;
					showDialog(TRACK_INFO);
					isNewHtml(item.uri);
				}
			};
			handler.post(r);
		}
	}
	
	// Hands the new playlist to the service, keeping the service's current track and state
	//   when the service plays an equivalent playlist
	private void updateServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist audioServicePlaylist= audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist is not this screen's own instance, the new list must
				// be equivalent or the service is left untouched; the service's current item is
				// then located in the new list.
				if (! audioServicePlaylist.isSameInstance(playlist))
				{
					if (! audioServicePlaylist.isSameAs(newList)) // must play equivalent items
						return;
					int currentIndex= audioServicePlaylist.getCurrentIndex();
					// The service's index is used only if it still points at the service's current
					// item; otherwise the item is searched by equality, then by uri. Example: a
					// track that moved from index 3 to 5 is found at 5.
					if (currentIndex == -1 ||
						! AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem= audioService.getCurrentItem();
						currentIndex= -1;
						if (currentItem != null)
						{
							currentIndex= newList.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex= newList.indexOfUri(currentItem.uri);
						}
					}
					if (newList.isValidIndex(currentIndex))
						newList.setCurrentIndex(currentIndex);
				}
				// The new list takes the service's playback state.
				newList.playbackState= audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist; then the new list is handed over as
			// is.
			audioService.setPlaylist(newList);
			audioService.pendingStartIndex= 0;
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and this playlist is the service's; in every other case
		// play shows, and exactly one of the two is visible.
		boolean showPause= false;
		if (isPlaying)
		{
			boolean playlistPlaying= isPlaylistPlaying();
			if (playlistPlaying)
				showPause= true;
		}
		if (playButton == null)
			playButton= findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton= findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView iv= findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode)
			{
				// OFF and unknown modes use the plain icon in the inactive color; ONE_TRACK uses
				// the repeat-one icon in the active color.
				case OFF:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	private void updateSeekBar()
	{
		// Looked up on each call because onStop sets seekBar to null.
		seekBar= findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Enabled only while this playlist is in the service; the maximum is the track
			// duration, so progress values are in the service's position units.
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// Set the max duration to the seek bar according to the media duration
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only after playTrack or onStop cleared
					// trackTitleView.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position= audioService.getCurrentPosition();
					if (position != - 1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration= audioService.getDuration();
					if (duration != - 1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					// The one-second updater loop starts only while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int current, boolean fromUser)
					{
						// Updates made by code are ignored; a user drag seeks only when this
						// playlist is in the service, otherwise just the time text follows the
						// thumb.
						if (! fromUser)
						{
							return;
						}
						if (audioService != null)
						{
							// Seek only if the playlist is in the service.
							// Otherwise just change the time indicator.
							if (isPlaylistPlaying())
							{
								audioService.seekTo(current);
							}
							setCurrentTimeText(TimeFormatter.format(current));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView iv= findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			switch (mode)
			{
				// SHUFFLE keeps the current drawable and only recolors it with the active color.
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
}
