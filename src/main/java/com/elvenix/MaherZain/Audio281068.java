/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle, repeat and a seek
 * bar, while playback runs in AudioService and file caching in AudioCacheService; both are bound
 * in onStart and unbound in onStop. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Audio281068_PlaylistManager, whose results come back as
 * broadcasts. Receivers turn the services' broadcasts about state, position, titles and downloads
 * into control and row updates, ignoring the player unless it holds this same playlist. Shuffle
 * and repeat modes persist in a private preferences file, and long-pressed rows offer track info,
 * sharing, sound settings and cache or playback commands.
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
import android.text.format.DateUtils;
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
 * Activity for this module. Lists the tracks to play. Actual playback is done in the AudioService
 * class so it will continue after the activity goes away.
 */

public class Audio281068 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Keys for saved state: the list index, player state and current track go to getPreferences in
     * savePlaylistState, the repeat and shuffle modes go to SHARED_PREFS_FILE, and the rest go to
     * the Bundle in onSaveInstanceState and are read back in onCreate.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYLIST_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Bundle key for lastBadHtml; changing the string stops onCreate from finding a value saved
     * under the old key.
     */
    private static final String KEY_TRACK_INFO_HTML = "LastBad7Html";
    /**
     * Bundle key for the parcelable pendingTrack; finding it in onCreate marks that a track-info
     * fetch was in progress when the state was saved.
     */
    private static final String KEY_GETTING_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Holds the repeat and shuffle mode names, written by setRepeatMode and setShuffleMode and
     * read by getRepeatMode and getShuffleMode; it is a separate file from the activity's
     * getPreferences store that keeps the list position.
     */
    private static final String SHARED_PREFS_FILE = "com.elvenix.MaherZain.AudioActivity";

    private static boolean shouldAutoStart = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's working playlist. onServiceConnected may swap it for the service's own
     * instance when both hold the same tracks, and PlaylistManagerReceiver swaps it for the
     * manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it back to null, and updateSeekBar
     * treats null as the sign to refill the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * The last text passed to setTrackTitle, even when the view was missing; it is saved in the
     * Bundle, and the receiver compares it with R.string.no_track to decide whether to blank the
     * title.
     */
    private String statusText;

    private int toolbarColor;
    int defaultColor = -1;

    /**
     * A ringtone action waiting for a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the row position, with -1 meaning none. They are cleared on cancel, on denial and
     * once the action has run.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text colours for the controls; applyToolbarTheme, called at the end of onCreate and
     * again when the toolbar swatch is ready, replaces both starting values.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind request in
     * flight, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set true as soon as bindService is called rather than on connection, so onStop always pairs
     * the bind with an unbind.
     */
    private boolean cacheBound;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * here all of them start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Toggled on each blinker tick; it holds the visibility the time view gets on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; dialog work from track-info callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * that its progress view should expand once the menu exists. Both are saved in the Bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * Fields shown by track-info dialog 2; they are stored in the Bundle so onPrepareDialog can
     * refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * volatile makes a write visible to other threads at once; isNewHtml compares stream uris
     * against this value.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched; it is non-null while progress dialog 3 is up and is
     * cleared by showTrackInfo, a cancel or onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * The running CacheSyncTask, kept so syncCache and onStop can cancel it.
     */
    private CacheSyncTask metadataTask;
    /**
     * The running track-info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start-stop pair never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view: blinkVisible says what to show now and is then
            // inverted, so the view alternates between visible and invisible until stopBlinking
            // makes it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio281068_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs one pass over the playlist off the UI thread, bringing each row's cache record in line
     * with the cache settings, the files on disk and the player's current track, and returns
     * whether any record was written so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by syncCache before execute; every field of the activity is read through it from the
         * background thread.
         */
        Audio281068 activity;

        @Override
        protected final Boolean doInBackground(Void... v) {
            boolean changed;
            // Both the playlist and a bound cache service are needed; without either the pass
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // The two cache settings are read once per pass and apply to every row.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The player's current item only counts when the player holds the same tracks;
                    // otherwise AudioItem.empty() is compared against each row instead.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, which happens when
                    // syncCache starts a newer pass or onStop runs.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Check for caching changes.
                            if (activity.cacheService.containsItem(path)) {
                                // Fetched only after containsItem confirmed the record exists.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                // Drop the cached flag if the file can no longer be used.
                                if (cacheItem.cached && !(cacheEnabled && activity.cachedFileExists(path))) {
                                    // Example: a record marked cached while caching is turned off
                                    // is cleared even though its file is still on disk, because
                                    // both the setting and the file must hold.
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only with auto-download on, and
                                // only when downloadable and not a live stream; the last false
                                // argument matches the AUTOPLAY false that the quiet cache command
                                // sends, so finishing such a download does not start playback.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    // Start autocaching the queued item.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatches || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // player's current track goes back to STOPPED, so at most the
                                    // current row shows an active state.
                                    activity.cacheService.setStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check for the current track.
                            if (playlistMatches && isCurrentItem) {
                                // The current row gets STREAMING when played from the network,
                                // PLAYING when played otherwise, and PAUSED when paused; a stopped
                                // current track keeps whatever state the steps above left it in.
                                if (activity.audioService.isPlaying()) {
                                    // changed is set whenever a status is written, even when the
                                    // record already held that state, so the current row is
                                    // redrawn on every pass while playing or paused.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Paused outranks nothing else here: it is only checked when
                                    // isPlaying is false.
                                    activity.cacheService.setStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only the cached-file check runs, and playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            // containsItem is checked first so getCacheItem is only called for
                            // uris the cache knows.
                            if (activity.cacheService.containsItem(path)
                                    && activity.cacheService.getCacheItem(path).cached
                                    && !(cacheEnabled && activity.cachedFileExists(path))) {
                                activity.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // Without a playlist or a bound cache service there is nothing to reconcile.
                changed = false;
            }
            // The result only decides whether onPostExecute redraws the rows.
            return new Boolean(changed);
        }

        /**
         * A cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread; the rows are redrawn only when the pass changed a record and
            // the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the bound AudioService, refreshes the controls, and reconciles which playlist
     * object the activity and the service use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName app,
                                             IBinder binder) {
            // The service instance comes out of the binder's serviceReference; from here on
            // audioService is non-null until onDestroy or a later bind replaces it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // The seek bar and buttons are refreshed first, and the time starts blinking if the
            // player is already paused.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciling needs both the activity playlist and the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with zero tracks is treated like having none.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist if it holds the same tracks.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this the activity and the service share one Playlist object, so
                        // index and state changes the service makes show up in the rows.
                        playlist = servicePlaylist;
                        // Each hand-over in this class resets pendingStartIndex to 0 and turns
                        // auto start off in the same way.
                        audioService.pendingStartIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it the activity's one.
                    audioService.setPlaylist(playlist);
                    // Same reset as the branch above after giving the service this playlist.
                    audioService.pendingStartIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A play request waiting for the service starts from the first track once it is
                // bound, and the flag is cleared so it runs only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update the indicator images.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Brings the rows' cache states in line with the cache and the player. */
    private void syncCache() {
        // An AsyncTask instance executes at most once, so any running pass is cancelled and a
        // fresh task is built for each sync.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        metadataTask = new CacheSyncTask();
        metadataTask.activity = this;
        metadataTask.execute();
    }
    
    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName app,
                                             final IBinder binder) {
            // The cache service comes out of the binder in the same way as the audio service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Already true from onStart; set again here for when the system reconnects after a
            // disconnect.
            cacheBound = true;

            // Restore the cache from the last execution.
            cacheService.selectCache("Audio281068_cache.dat");
            // The sync runs only after the named cache has been selected, so the rows are compared
            // against the stored cache records.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; cacheService keeps its reference until onStop nulls it.
            cacheBound = false;
        }
    };

    /**
     * Applies the player's broadcasts to the controls; every action is ignored unless the service
     * holds the same tracks as this activity, so playback of another playlist never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked once per broadcast, before the action is examined.
            if (isPlayingCurrentPlaylist()) {
                if ("com.elvenix.MaherZain.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as the name of an AudioService.PlaybackState constant.
                    String stateName = intent.getStringExtra("com.elvenix.MaherZain.extra.STATE");
                    intent.getIntExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the extra is missing.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {

                        // Preparing: show the now-playing text, switch to the pause button, stop
                        // blinking and reset the position to zero.
                        case Preparing:

                            if (audioService != null) {
                                // The text is read from the service directly rather than from the
                                // broadcast.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button, provided this playlist is the
                            // one playing.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped: zero the seek bar, show the play button and stop blinking.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it currently shows the no_track text,
                            // which is left in place.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: updateSeekBar re-reads the duration and position and restarts
                        // progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused: show the play button and start blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so each row's playing indicator follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvenix.MaherZain.broadcast.POSITION_CHANGED".equals(action)) {

                    // The seek position has moved.
                    if (seekBar != null) {
                        // The position is in milliseconds, the same unit updateSeekBar uses for
                        // the seek bar's maximum, so it can be set as progress directly.
                        int seekPosition = intent.getIntExtra("com.elvenix.MaherZain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.elvenix.MaherZain.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track instead.
                    if (status != null && status.length() != 0) {

                        // Check if the track was stopped before the stream data arrived.
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Text that arrives after the player has stopped is blanked, unless
                            // the title already shows no_track, so stale stream text does not come
                            // back.
                            status = "";
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }
                    setTrackTitle(status);
                } else if ("com.elvenix.MaherZain.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update.
                } else if ("com.elvenix.MaherZain.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service; unlike the player receiver it does not check
     * which playlist is playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads asked to play start when their file is there; the rows show the new states.
            String action = intent.getAction();
            // Only DOWNLOADED or ALREADY_IN_CACHE broadcasts that carry AUTOPLAY true start
            // playback, which is what the cache-and-play command asks for.
            if (playlist != null && intent.getBooleanExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false)
                    && ("com.elvenix.MaherZain.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.elvenix.MaherZain.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // indexOfUri gives -1 for a uri not in this playlist, and then nothing is played.
                int index = playlist.indexOfUri(intent.getStringExtra("com.elvenix.MaherZain.extra.FROM_URI"));
                if (index != -1) {
                    onTrackSelected(index);
                }
            }
            // A LOADED broadcast triggers a full sync so the rows match the cache just read.
            if ("com.elvenix.MaherZain.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            }
            // The adapter gets the current cacheService on every broadcast, which is null between
            // onStop and the next bind.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLoader(cacheService);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one, a failed load starts an expansion, and an expansion error stops the progress
     * view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED carries no playlist; the result is read from the manager's static
            // current playlist.
            if ("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check if the service should get the loaded playlist.
                boolean playerMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The modes stored in preferences override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                // Load and save the playlist.
                Playlist restoredPlaylist = Audio281068_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and list untouched.
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service sync copies the player's current index and state
                    // into the new playlist before the adapter, indicators and saved copy see it.
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    updateIndicators();
                    // The playlist is saved right after loading, so the stored file reflects the
                    // current modes and position.
                    savePlaylist();

                    // playerMatches was computed before playlist changed, so it compares the
                    // service with the old playlist; a service with no playlist counts as
                    // matching.
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                    // Refreshes the seek bar now that isPlayingCurrentPlaylist may have a
                    // different answer.
                    updateSeekBar();

                    // Ensure the blinker is running if we are paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist didn't load, so we need to start the expand
                // process.
                expandPlaylist();
            } else if ("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except the playlist is not saved here, since the expand
                // request itself asked for SAVE_AFTER_EXPANDING.
                boolean playerMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                // A null result still reaches hideRefreshAction below, so the progress view always
                // stops.
                Playlist restoredPlaylist = Audio281068_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    updateIndicators();
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                }
                // Ends the progress view that expandPlaylist started.
                hideRefreshAction();
            } else if ("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error kind arrives as the name of a PlaylistStatus constant.
                String statusName =
                        intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the progress view; other errors leave it
                        // as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elvenix.MaherZain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission; once the permission holds, the pending ringtone action
     * continues, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check if we need to set up the pending ringtone action.
        if (requestCode == 50) {
            // The result code is not used; the permission is checked directly because the settings
            // screen does not report the choice.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    startRingtoneAction(pendingRequestCode, pendingPosition);
                }
            } else {
                // Clearing both values stops a later callback from acting on a stale request.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // Every result, including code 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores the saved dialog and refresh state, then either
     * starts a playlist load, builds the playlist from arrays, or waits for a manager run already
     * in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio281068_activity_title);

        // Set up the audio controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own layout id instead of taking one from the
            // stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View playControlsView = stub.inflate();
            // If nothing was inflated the stub is hidden so it takes no space.
            if (playControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        // Kept in a field because savePlaylistState and setupAdapter read and set its scroll
        // position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getAppNameResId(this);
        }

        // Becomes true when a track-info fetch was in progress at save time; it then makes the
        // playlist load with a max age of 0 instead of one day.
        boolean paused = false;

        // Retrieve the saved state.
        if (savedInstanceState != null) {
            // The dialog flag and fields come back first so onPrepareDialog can refill dialog 2
            // once it is recreated.
            showingTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_INFO);
            lastBadHtml =
                    savedInstanceState.getString(KEY_TRACK_INFO_HTML);
            // The restored track drives onPrepareDialog for dialog 3, which starts the fetch
            // again.
            pendingTrack =
                    (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_INFO);
            if (pendingTrack != null) {
                paused = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // setTrackTitle stores the value back into statusText and shows it if the view exists.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction =
                    savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        // Any deferred playback from a previous instance is dropped.
        refreshPending = false;

        // While the manager is loading or expanding, no new request is sent; the result broadcast
        // of the running job will arrive instead.
        boolean locked = Audio281068_PlaylistManager.isLoadingOrExpanding(this);
        if (!locked) {

            // Decided from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio281068_track_types, R.array.Audio281068_track_files);

            if (playlistExpandable) {
                // Add the refresh button.
                needRefreshAction = true;
                // Example: a normal launch passes DAY_IN_MILLIS (86,400,000 ms) as the max age,
                // while an open info dialog or a restored fetch passes 0; the answer comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, received after onStart registers the
                // receiver.
                loadPlaylist((showingTrackInfo || paused) ? 0 : DateUtils.DAY_IN_MILLIS);

            } else {
                // The playlist is not expandable, so build it from the track arrays.

                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                // Set the playlist id.
                builder.id = "Audio281068/playlist_766743_532887_281068";

                // Add the track files in the arrays to the playlist.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio281068_track_files,
                        R.array.Audio281068_track_titles,
                        R.array.Audio281068_track_descriptions,
                        R.array.Audio281068_track_types);

                // The builder's modes come from preferences so the list starts with the last
                // shuffle and repeat settings.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The owner name is this activity's class.
                tracksBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter can be set up at once.
                playlist = tracksBuilder.build();
                setupAdapter();
            }
        } else {

            // If this is the initial playlist, we need to set whether it's
            // expandable or not.
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the same result.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio281068_track_types, R.array.Audio281068_track_files);
            }

            // A manager expansion already running shows the progress view, deferred until the menu
            // exists if necessary.
            boolean expanding = Audio281068_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Let pressing the volume controls modify the media playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad stuff.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad layout may be null; AdManager.setup receives it as found.
        AdManager.setup(this, adLayout);

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once per creation.
            rotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so icon colours come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the key is "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        // Start the progress indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared because the progress view is already showing.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present, and always clears the deferred flag so a menu
     * created later does not restart it.
     */
    private void hideRefreshAction() {
        // Stop the progress indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the BlinkController's periodic toggling of the time view.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping requires the time view, which is left visible so the time is not stuck hidden after
     * a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators read the stored modes, not the playlist's own fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it as
     * Audio281068_playlist.json; the playlist passed along has the id, modes and owner but no
     * tracks, and the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio281068_PlaylistManager.class);

        // No tracks are added here; the intent carries the resource array ids instead.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        // Set the playlist id.
        builder.id = "Audio281068/playlist_766743_532887_281068";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The empty playlist is handed to the manager before the intent is sent.
        Audio281068_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four extras are resource ids of string arrays, not the arrays themselves.
        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio281068_track_files);
        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio281068_track_titles);
        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio281068_track_descriptions);
        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio281068_track_types);

        // The same file name that loadPlaylist and savePlaylist use.
        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.FILENAME",
                "Audio281068_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Uses startService, so the manager runs whether or not this activity is still in front.
        startService(intent);
        // The progress view runs until PLAYLIST_EXPANDED or ERROR calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file; oldDelay goes as MAX_AGE_MILLISECS, so
     * callers pass one day normally and 0 when restoring an info dialog.
     */
    private void loadPlaylist(long oldDelay) {
        Intent intent = new Intent(
                "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.LOAD",
                null, this, Audio281068_PlaylistManager.class);
        intent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME",
                "Audio281068_playlist.json");

        // The value is a long, matching DateUtils.DAY_IN_MILLIS.
        intent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS", oldDelay);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager and asks it to write the file that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.SAVE",
                null, this, Audio281068_PlaylistManager.class);

        intent.putExtra(
                "com.elvenix.MaherZain.PlaylistManager.extra.FILENAME",
                "Audio281068_playlist.json");

        // The playlist must be set on the manager before the save intent is sent, as in
        // expandPlaylist.
        Audio281068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the long-press menu for a row; each item's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back. Example: long-pressing row
     * 3 on a phone adds items in groups 6, 1, 2, 3 and 4, each with id 3.
     */
    @Override
    public final void onCreateTrackMenu(
            ContextMenu menu, int adapterContextMenuInfo) {
        // The parameter is already a row position.
        int contextPos = adapterContextMenuInfo;

        // Find the track that was long-pressed.
        if (playlist == null) {
            return;
        }
        // An out-of-range position gives no menu entries at all.
        if (!playlist.isValidIndex(contextPos)) {
            return;
        }
        AudioItem item = playlist.getItem(contextPos);
        if (item != null) {
            // Create a menu for the track that was long-pressed.
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, contextPos, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only allow ringtones if there's a cellular service.
        if (allowRingtone) {
            // Devices whose TelephonyManager reports no phone get no ringtone entry.
            if (hasCellular()) {
                menu.add(1, contextPos, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        // Notification and alarm entries do not depend on the phone check.
        if (allowNotificationSound) {
            menu.add(2, contextPos, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, contextPos, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, contextPos, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Called by the adapter when a row is tapped and by the cache receiver on autoplay; negative
     * positions are ignored.
     */
    @Override
    public final void onTrackSelected(int contextPos) {
        // The event key and analytics title are computed after playTrack.
        if (contextPos >= 0) {
            playTrack(contextPos);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs the action chosen from a row's long-press menu, using the group id for the action and
     * the item id for the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateTrackMenu.
        int contextPos = item.getItemId();
        if (contextPos == -1) {
            return super.onContextItemSelected(item);
        }

        // Unknown groups fall to the superclass in the default branch.
        switch (item.getGroupId()) {

            // Setting a ringtone needs the write-settings permission first; startRingtoneAction
            // then checks the storage permission.
            case 1: // Ringtone

                if (allowRingtone) {
                    // Below Android M canWriteSettings is always true, so the action starts at
                    // once.
                    if (canWriteSettings()) {
                        startRingtoneAction(1, contextPos);
                    } else {
                        // The request code and position are kept so onActivityResult can resume
                        // the action after the settings screen.
                        requestWriteSettingsPermission(1, contextPos);
                    }
                }
                break;

            // Same permission flow as the ringtone, with code 2.
            case 2: // Notification Sound

                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, contextPos);
                    } else {
                        requestWriteSettingsPermission(2, contextPos);
                    }
                }
                break;

            // Same permission flow, with code 3.
            case 3: // Alarm Sound

                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, contextPos);
                    } else {
                        requestWriteSettingsPermission(3, contextPos);
                    }
                }
                break;

            // Shares a text line for the row, falling back to the app name when the formatted text
            // is empty.
            case 4: // Share

                if (allowShare) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextPos);
                        if (track != null) {
                            // formatNowPlaying wraps the track's details in the listening_to
                            // string.
                            String text = formatNowPlaying(track);
                            // Example: an empty text shares listening_to filled with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, defaultColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the track and shows progress dialog 3; onPrepareDialog for dialog 3 starts
            // the fetch that leads to dialog 2.
            case 6: // Track Info

                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextPos);
                    if (track != null) {
                        // Must be set before showDialog, since onPrepareDialog reads it.
                        pendingTrack = track;
                        // Without a playlist or a track the menu item does nothing.
                        showDialog(3);
                    }
                }
                break;

            // Downloads the row and plays it once the file is there; downloadable, non-live tracks
            // only.
            case 11: // Cache and play item

                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextPos);
                    // Live streams cannot be cached, so they are skipped.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            // With the service bound the download starts directly; the last true
                            // asks for playback when done.
                            cacheService.download(track.uri, false, true);
                        } else {
                            // Without a bound service the request goes as an intent whose AUTOPLAY
                            // true makes AudioCacheServiceReceiver play the track on DOWNLOADED or
                            // ALREADY_IN_CACHE.
                            Intent downloadIntent = new Intent(
                                    "com.elvenix.MaherZain.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.elvenix.MaherZain.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra(
                                    "com.elvenix.MaherZain.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as cache and play, but with autoplay false so finishing the download plays
            // nothing.
            case 12: // Cache Track Quietly

                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextPos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.elvenix.MaherZain.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.elvenix.MaherZain.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra(
                                    "com.elvenix.MaherZain.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise the command does nothing.
            case 13: // Uncache Item

                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(contextPos);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Group 14 and group 15 both play the row.
            case 14: // Play Track Command

                playTrack(contextPos);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Plays the row, exactly like group 14.
            case 15:

                playTrack(contextPos);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pausing applies only when the row is the player's current track in this same
            // playlist.
            case 16: // Pause Track Command

                // isSameAs compares the track lists; isCurrentIndex compares the row with the
                // playlist's current index.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextPos)) {
                    // The same reset every hand-over in this class makes before a command.
                    audioService.pendingStartIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Same guard as pause, but sends the stop action.
            case 17: // Stop Track Command

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextPos)) {
                    audioService.pendingStartIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Rewinds the row: the current track seeks to 0, and the row's cache priority is set
            // to 0 when the cache service is bound.
            case 18: // Reset Track Command

                if (audioService != null && playlist != null) {
                    boolean dataChanged;

                    // Only the player's current row can be seeked.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(contextPos)) {
                        audioService.pendingStartIndex = 0;
                        audioService.setAutoStart(false);
                        // seekTo takes milliseconds, the unit used by the seek bar.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(contextPos), 0);
                        }
                        dataChanged = true;
                    } else if (cacheService != null) {
                        // A row that is not playing only gets its cache priority reset.
                        cacheService.setPriority(playlist.getUri(contextPos), 0);
                        dataChanged = true;
                    } else {
                        dataChanged = false;
                    }

                    // Clear the resume position visually as well.
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, through the bound service when present or through a
            // DELETE intent otherwise.
            case 19: // Delete Cached Item

                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextPos);
                    if (track != null) {
                        // The track's uri identifies the cached file in both paths.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.elvenix.MaherZain.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.elvenix.MaherZain.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Groups not listed here, including -1 handled above, go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true, even when its guard skipped the action.
        return true;
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 shows progress while it loads;
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // The info dialog's body is the audio_track_info layout.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag so the dialog is not reopened
                                // after a restore.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog shown while track info is being fetched.
            case 3:
                // Create a progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request creates a fresh one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrack = null;
                                    // removeDialog discards the managed dialog; this happens only
                                    // when a task was running.
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Cancels any running info fetch and drops references to the pending track and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Cleared whether or not a task was running.
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the options menu; handled decides whether the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Only shows a toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before starting a new expansion.
            case R.id.refresh:

                // Re-expand the playlist.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items act only with a playlist; without one, the superclass sees the
            // item.
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Builds share text from the player's now-playing text and web uri, or from the
            // playlist's current item, or falls back to the app name.
            case R.id.share: {

                String text = "";
                // The player's text is used only once a track is prepared.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(
                                R.string.listening_to, currentTitle);
                    }

                    // Check for shoutcast.
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A web uri is appended after a space, or used alone when there is no title.
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared player the playlist's current item is used, if it has
                    // one.
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                // Example: with no prepared player and no current track the text stays empty, so
                // listening_to is filled with the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to,
                        AppUtils.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:

                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is marked handled even when the service is not bound.
            case R.id.stop:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:

                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's preferences, so setupAdapter can scroll back later.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            // Get the index of the first completely visible item.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: when no row is fully visible, findFirstCompletelyVisibleItemPosition
            // returns -1 and index 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            // getPreferences is the activity's own private file, not SHARED_PREFS_FILE.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PLAYLIST_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the dialogs each time they are shown: dialog 2 gets the stored track-info fields,
     * dialog 3 starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;

        switch (id) {

            case 2:
                // Dialog 2 is filled only while the flag is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section has a heading, a separator line and a text view; all
                    // three are shown when the field has text and hidden with GONE otherwise.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    // Example: an empty artist hides the heading, line and text, so the album
                    // section moves up.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Album section, same rule as artist.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Year section, same rule.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Stream status section, filled from listener counts by setTrackInfo.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // The description also restores the saved scroll position.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Try to retain the old description text scroll
                            // position.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out; before
                                // layout the ScrollView has no height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(
                                                0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                // Go fetch the info for the file/url and display it.
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    // Live streams are queried by ShoutcastInfoTask only when isNewHtml accepts
                    // the uri; otherwise info shows at once with an empty result.
                    if (track.type.isLiveStream()) {
                        // A null uri counts as not new.
                        if (isNewHtml(track.uri)) {
                            this.pendingTrack = track;
                            // The callback handler gets this activity and the track, so the result
                            // comes back through it.
                            ItemResultCallback listener = new Audio281068_PlaylistCallbackHandler(this, track);

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            // Shows the dialog from the item's own fields only.
                            showTrackInfo(track, ItemResult.empty());
                        }
                    } else {
                        // Other tracks use TrackInfoListener, with asset and remote variants.
                        this.pendingTrack = track;
                        TrackInfoListener listener = new Audio281068_TrackInfoLoadedListener(this, track);
                        // Asset tracks are read from the APK through an AssetFileDescriptor.
                        if (track.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            this.infoTask = task;
                            try {
                                String path = track.uri;
                                // The path joins the playlist folder and the track uri with a
                                // slash when a folder is set.
                                String trackFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "t.mp3" give "audio/t.mp3"; a
                                // null or empty folder gives "t.mp3".
                                String assetPath = trackFolder != null && !"".equals(trackFolder)
                                        ? trackFolder + "/" + path : path;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor.
                                AssetFileDescriptor params[] =
                                        new AssetFileDescriptor[]{getAssets().openFd(assetPath)};
                                task.execute(params);
                            } catch (IOException ex) {
                                // On failure the fetch is dropped and the progress dialog removed,
                                // so it does not stay up.
                                ex.printStackTrace();

                                // Clean up the task and remove the dialog.
                                this.infoTask = null;
                                this.pendingTrack = null;
                                // The removal is posted so it runs after the current showDialog
                                // call has finished.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks are fetched from their uri.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            this.infoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track, such as after a restore where the fetch had finished,
                    // the progress dialog is removed after this call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio281068.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Returns false for null, and true for any uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * path the service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Fills the track-info fields from the item and, for streams, from the queried ItemResult;
     * artist, album and year are always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ItemResult data) {
        // The empty result is recognised by reference, not by its contents.
        if (data != null && data != ItemResult.empty()) {
            // The platform line separator keeps the lines apart in the dialog.
            String newLine = System.getProperty("line.separator");
            // Example: item title T and song title S give "T", two line breaks, then "S".
            if (data.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine +
                        data.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline, any other value as online.
            String online = data.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
            // from a format string.
            trackInfoShoutcast = online + newLine +
                    getString(R.string.metadata_current_listeners,
                            data.currentListeners, data.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                            data.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                            data.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,
                            data.bitrate);
        } else {
            // Without stream data, only the item's title is used and the stream section is empty,
            // which hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These fields are always cleared, so their sections never show from this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The track-info lookup has ended. */
    void clearTrackInfo() {
        infoTask = null;
    }

    /** New track-info fields start at the top of the dialog. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** No track is waiting for its info any more. */
    void updateTrackInfoDisplay() {
        pendingTrack = null;
    }

    /**
     * Called with a fetch result: clears the task and pending track at once, then on the UI thread
     * removes the progress dialog, fills the fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ItemResult data) {
        // Cleared before posting, so a cancel arriving meanwhile finds no task.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Posted to the main-thread handler so the dialog work runs on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog.
                    removeDialog(3);

                    setTrackInfo(item, data);
                    // A new result always starts at the top.
                    trackInfoScrollY = 0;

                    // Show the track info.
                    showingTrackInfo = true;
                    // Set before showDialog, since onPrepareDialog fills dialog 2 only while the
                    // flag is true.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives newPlaylist to the player, first copying the player's current track and playback state
     * when the player holds a different instance with the same tracks; a player with different
     * tracks is left untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A player without a playlist simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the player holds the activity's old instance, the index search is skipped.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // Different tracks: return before touching the player.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is trusted only if its item is the player's current item;
                    // otherwise the current item is searched for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First by identity with indexOf, then by uri if that fails.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Example: a reloaded playlist holds new objects for the same
                                // tracks, so indexOf gives -1 and the uri search finds the row.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied in all cases where the player had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The hand-over resets pendingStartIndex like the others.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingStartIndex = 0;
        }
    }

    /**
     * Builds the listening_to share text for a track: title with artist, album and year in
     * parentheses, plus the web uri; without a title, the uri alone.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            // Example: title T with artist A and year Y, no album, gives "T (A, Y)".
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three details exists.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A web uri follows after a space.
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // A track with no title falls back to its uri, or to an empty string.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Even an empty text is wrapped, so the result is never just the bare details.
        return getString(R.string.listening_to, text);
    }

    /**
     * Called with the toolbar's swatch colours; -1 for the swatch leaves the controls' background
     * as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // Color the controls background.
        if (swatchColor != -1) {
            // Kept so the controls background uses the same colour as the toolbar.
            toolbarColor = swatchColor;
            LinearLayout controlsLayout =
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour goes to applyToolbarTheme, where -1 means use the theme's colour.
        applyToolbarTheme(textColor);
    }

    /**
     * Sets the active colour from textColor or the toolbar theme and derives a dimmed inactive
     * colour, then tints the controls; shuffle and repeat start inactive until the indicator
     * updates tint them.
     */
    private void applyToolbarTheme(int textColor) {

        // Set the color for the text/icon elements.
        if (textColor == -1) {
            // A themeId of 0 means the attribute is not set, and the active colour stays as it
            // was.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeIconColor =
                        ThemeUtils.getThemeTextColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            this.activeIconColor = textColor;
        }

        // Without a toolbar theme the inactive colour equals the active one.
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // getDimmedColor derives the inactive colour from the active one using the theme.
        if (themeId != 0) {
            inactiveIconColor =
                    ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, themeId), activeIconColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator give them
        // the active colour when their mode is on.
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = null;
                Playlist.ShuffleMode playlistMode =
                        getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int groupId;
                // An unknown repeat mode checks the off item.
                switch (repeatMode) {
                    case OFF:
                        groupId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                        break;

                    default:
                        groupId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = subMenu.findItem(groupId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        // The superclass still prepares the rest of the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * deferred refresh progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its share icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without the share action the item is removed entirely.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; showRefreshAction needs
        // refreshMenuItem set first, hence the order.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulling the field keeps showRefreshAction and hideRefreshAction from touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass gets the inflater and the menu with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Finishes a ringtone action after the storage permission prompt; codes 1, 2 and 3 match the
     * ringtone, notification and alarm groups, and the pending values are cleared whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                // An empty result array means the request was interrupted, which is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those handled by the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * When returning to an expandable playlist, refreshes the ads and asks the manager for fresh
     * data based on its last status; any other status, such as a running job, sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are fixed, so nothing is reloaded.
        if (playlistExpandable) {
            // Try to refresh the ads.
            AdManager.refresh();

            // Retrieve the playlist status so we don't use the playlist manager
            // while it's busy.
            PlaylistStatus status = Audio281068_PlaylistManager.getStatus(this);
            // After an expansion the playlist is expanded again.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // After a save it is reloaded with the usual one-day max age.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the flag during a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and refresh flags for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is saved only when set, so its absence on restore means no fetch was
        // running.
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_INFO, pendingTrack);
        }
        outState.putString(KEY_TRACK_INFO_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog shows;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {

            // Save the current scrollview position so it can be restored.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // Also stored in the field so onPrepareDialog can use it if the dialog is shown
                // again before recreation.
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The refresh flags survive recreation so onCreateOptionsMenu can restore the progress
        // view.
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers, each guarded by a flag or null field
     * so a repeated onStart does not double them; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // The cache service is bound with BIND_AUTO_CREATE, which creates it if needed.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // Set immediately so onStop unbinds even if the connection has not arrived.
            cacheBound = true;
        }
        // changeFilter supplies the cache broadcast actions.
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.changeFilter());
        }
        IntentFilter filter;

        // Reload the player type every time, so we don't get cached values.
        playerType = PodcastPreferences.getPlayerType(this);
        // Skips binding while connected or while a bind is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a player type extra.
            Intent serviceIntent =
                    new Intent("com.elvenix.MaherZain.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Listens for the player's state, text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.elvenix.MaherZain.broadcast.STATE_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.ERROR");
            // The DEFAULT category is added to every filter here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's result broadcasts.
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvenix.MaherZain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the playlist manager's results.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at once; if the service is not bound yet the seek bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Unbinds both services, unregisters the receivers, saves an expandable playlist unless the
     * manager is busy, cancels the cache sync and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // The cache service reference is cleared so code running while stopped sees it as unbound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The adapter is given the new value on the next cache broadcast.
            cacheService = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The save is skipped while the manager is saving or expanding, which would write the file
        // anyway.
        if (playlistExpandable) {
            boolean loading = Audio281068_PlaylistManager.isSavingOrExpanding(this);
            if (!loading) {
                savePlaylist();
            }
        }

        // The sync reads activity fields, so it stops here.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds even when the bind has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Zeros the seek bar and current time, finding the seek bar if it was dropped in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // "0:00" is the zero time shown throughout this class.
        setCurrentTime("0:00");
    }

    /**
     * Enables the seek bar only when the player holds this playlist; for a prepared track it sets
     * range, position and times, schedules progressUpdater while playing, installs the user-seek
     * listener and updates the buttons.
     */
    private void updateSeekBar() {
        // Looked up every call, since onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or another playlist, the seek bar is disabled and nothing else
            // changes.
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Before a track is prepared, the position is zeroed and the duration left alone.
                if (audioService.isPrepared()) {
                    // Duration and position are both in milliseconds, so progress maps directly
                    // onto time.
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been shown since restart or
                    // playTrack, so it is refilled from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPositionMillis = audioService.getCurrentPosition();
                    // The service reports -1 for an unknown position, shown as zero.
                    if (seekPositionMillis != -1) {
                        seekBar.setProgress(seekPositionMillis);
                        setCurrentTime(TimeFormatter.format(seekPositionMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total time.
                    int durationMillis = audioService.getDuration();
                    // An unknown duration (-1) shows "0:00".
                    if (durationMillis != -1) {
                        setTotalTime(TimeFormatter.format(durationMillis));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The first progress update comes after one second; progressUpdater then
                    // schedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // If the progress is from user input and
                                // we are playing the item, tell the service
                                // to seek.
                                if (fromUser && audioService != null) {
                                    boolean samePlaylist =
                                            isPlayingCurrentPlaylist();
                                    if (samePlaylist) {
                                        // Only user changes seek, and only when the player holds
                                        // this playlist; the service seeks in milliseconds.
                                        audioService.seekTo(progress);
                                    }
                                    // The time text follows the thumb even when no seek is sent.
                                    setCurrentTime(
                                            TimeFormatter.format(progress));
                                }
                            }
                        });
                // Passing isPlaying lets updatePlayPauseButtons choose play or pause.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and time every second and reschedules itself while the player is
     * playing; once playback stops it is not posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // An unknown position (-1) shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 passed to setProgress is clamped by the SeekBar to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Only a playing track keeps the loop going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /*
     * Click Handlers
     */
    @Override
    public void onClick(View view) {
        // Handles the control buttons; prev and next command the player only when it holds this
        // playlist, otherwise they just move the selection; shuffle toggles and repeat cycles
        // through its three modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                // Start the current song or resume playing a stopped/paused
                // song
                if (audioService != null) {
                    // Play always hands this playlist to the player first, so it plays these
                    // tracks even if another playlist was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.pendingStartIndex = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int restorePosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(
                            "com.elvenix.MaherZain.extra.TRACK_INDEX",
                            restorePosition);
                    serviceIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                // Pause the current song
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {

                // Stop the current song
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {

                // Start the previous song.
                if (isPlayingCurrentPlaylist() == true) {
                    // The service moves to the previous track in its own playlist.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Only move the selection when not playing this playlist.
                    if (playlist != null) {
                        // Only the selection moves; nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                // Start the next song
                if (isPlayingCurrentPlaylist() == true) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Only move the selection when not playing this playlist.
                    if (playlist != null) {
                        // MANUAL marks the advance as a user action.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is on.
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                // Any other mode is left unchanged.
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the repeat mode name from preferences, defaulting to OFF; the playlist, the service
     * and finally OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            // An unset key gives "OFF", so a fresh install starts with repeat off.
            String modeName = settings.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Reached only when getSharedPreferences returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * True when the player holds the same tracks as this activity, whether or not it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reports whether system settings may be written; only Android M and later ask, so earlier
     * versions always get true.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending action, then checks the storage permission: without it, shows a
     * rationale or asks at once, continuing in onRequestPermissionsResult; with it, sets the sound
     * now and clears the pending values.
     */
    private void startRingtoneAction(int requestCode, final int position) {
        // Stored first so the permission callbacks know which action and row to finish.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // See if we have permission to write out the file.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The write-external-storage permission is needed here in addition to write settings.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied earlier, so an explanation is shown before asking again.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Explain why the permission is needed before requesting it.
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button clicked
                                ActivityCompat.requestPermissions(Audio281068.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button clicked
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            // Any other button clears the pending action.
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    // Dismissing the dialog without a button clears the pending action.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already held, the request code picks the sound type.
            switch (requestCode) {

                case 1:

                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared once the action has run.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Records the pending action and offers to open the system write-settings screen for this
     * package; the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        // Ask the user to grant the write settings permission in the
        // system settings screen.
        String message = getString(R.string.write_settings_permission_request);
        // OK opens the settings screen; cancel, another button or dismissal clears the pending
        // action.
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen for this app directly.
                        intent.setData(Uri.parse("package:com.elvenix.MaherZain"));
                        // Code 50 is the value onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel button clicked
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    // Any button other than OK and cancel clears the pending action.
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            // Dismissal without a button clears the pending action.
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Shows an OK/Cancel dialog with the message; one listener serves both buttons and tells them
     * apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use buttonListener; dismissal goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast so rapid mode changes replace the text instead of queuing toasts; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Created once with empty text and retitled on each call.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows pause only when playing is true and the player holds this playlist, and shows play
     * otherwise. Example: another playlist playing gives samePlaylist false, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean samePlaylist = false;
        // The playlist check runs only when playing is true.
        if (playing) {
            samePlaylist = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible after this call.
            if (samePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (samePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter the first time or gives the existing one the current playlist, scrolls
     * back to the saved list position, and starts a deferred play request.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            // This activity is passed three times for the adapter's three listener and context
            // parameters.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(
                                Audio281068.this,
                                Audio281068.this,
                                Audio281068.this,
                                playlist, R.layout.audio_list_row_audio281068);
                recyclerView.setAdapter(adapter);
            } else {
                // Reusing the adapter keeps the RecyclerView's state while swapping the data.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Retrieve the list index from the previous state.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // A missing index gives 0, the top of the list.
                int restoredListIndex =
                        settings.getInt(KEY_PLAYLIST_LIST_INDEX, 0);
                if (layoutManager != null) {
                    // scrollToPosition just brings the row into view and does not require it to be
                    // first.
                    layoutManager.scrollToPosition(restoredListIndex);
                }
            }

            // Check if we were waiting until the playlist was loaded to start
            // playback.
            if (refreshPending && playlist != null && audioService != null) {
                // Compared with the player before deciding to start.
                boolean samePlaylist =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                // && binds tighter than ||: the first track plays when the player is stopped, or
                // when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Makes the row current, then, if the adapter has an item there and the service exists, hands
     * over the playlist and sends a play command for that index, binding again if the connection
     * was lost.
     */
    private void playTrack(int position) {

        // Update the current item.
        if (playlist != null) {
            // The index is set even when nothing can be played, so the selection still moves.
            playlist.setCurrentIndex(position);
        }

        // Play the selected audio file.
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, not the playlist.
            item = (AudioItem)adapter.getItem(position);
        }

        // Without a service nothing is sent.
        if (item != null && audioService != null) {

            // The playlist is handed over before the play intent so the index refers to these
            // tracks.
            audioService.setPlaylist(playlist);
            audioService.pendingStartIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // TRACK_INDEX carries the row to play.
            serviceIntent.putExtra(
                    "com.elvenix.MaherZain.extra.TRACK_INDEX", position);

            startService(serviceIntent);
            // Clearing the view makes updateSeekBar refill the title from the service.
            trackTitleView = null;
            // If the service is not bound, the same play intent is reused for binding.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so a missing view does not lose it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            // Set the text in the title.
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Finds the time view lazily; blinking and stopBlinking also use this field.
     */
    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    /**
     * Finds the total-time view lazily.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the row's track as ringtone, notification or alarm through SetRingtoneService, after
     * checking external storage, the row, live streams and, for ringtones, a phone radio; each
     * failed check shows a toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        // External storage must be mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which shows
                // error_could_not_get_selected_item.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set as sounds; the toast names the requested sound
                    // type.
                    if (item.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(Audio281068.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone; notifications and alarms pass.
                        Toast.makeText(Audio281068.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that sets the sound.
                        Intent serviceIntent =
                                new Intent(Audio281068.this, SetRingtoneService.class);
                        // The service gets the item, the playlist's folder and the type.
                        serviceIntent.putExtra(
                                "com.elvenix.MaherZain.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder lets the service find asset tracks, the same folder-joining
                        // used for track info.
                        serviceIntent.putExtra(
                                "com.elvenix.MaherZain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra(
                                "com.elvenix.MaherZain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio281068.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio281068.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The message names the sound type that could not be set.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(Audio281068.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name.
     */
    private String getSoundTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:

                ringtoneTypeName =
                        this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                ringtoneTypeName =
                        this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName =
                        this.getString(R.string.alarm_sound);
                break;

            default:
                // Any other type throws IllegalArgumentException; the callers pass only the three
                // types above.
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Returns false only when the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having cellular.
     */
    private boolean hasCellular() {
        boolean hasCellularData = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Example: a tablet without a phone radio reports PHONE_TYPE_NONE, so ringtone entries
            // and actions are refused.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularData = false;
            }
        }
        return hasCellularData;
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores it in
     * preferences, and shows hoverText when it is non-empty; the menu passes null, the indicator
     * button a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String hoverText) {
        // Also set it in the audio service.
        if (audioService != null) {
            // The service keeps its own repeat mode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The indicator reflects the new mode before it is stored.
        updateRepeatIndicator(repeatMode);

        // Set the repeat state in the preferences.
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }
        // The menu passes null, so only the indicator button shows a toast.
        if (hoverText != null && hoverText.length() > 0) {
            showToast(hoverText);
        }
    }

    /**
     * Applies the shuffle mode to both playlists, shuffling the activity's one and the service's
     * one when its order differs, then updates the indicator, stores the mode and shows hoverText.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String hoverText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only turning shuffle on reorders; turning it off just changes the mode.
                playlist.shuffle();
            }
        }

        // Also set it in the service playlist.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service playlist gets the mode too, and may be the same object as the activity's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when hasSameOrder says its order differs from
            // the activity's, or when the activity has no playlist; a shared instance is therefore
            // not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode.
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (hoverText != null && hoverText.length() > 0) {
            showToast(hoverText);
        }
    }

    /**
     * Tints the shuffle button dim for sequential play and bright for shuffle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {

                // Sequential play sets the shuffle icon and the dimmed colour.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle keeps the current icon and uses the active colour.
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Any other mode is shown like sequential.
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat mode: OFF as the repeat icon dimmed, ONE_TRACK as the repeat-one icon,
     * ALL_TRACKS as the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {

                case OFF:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The repeat-one icon marks single-track repeat.
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS ends with the active colour filter.
                case ALL_TRACKS:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Any other mode is shown like OFF.
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
