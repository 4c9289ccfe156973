/*
 * An audio player screen that lists a playlist in a RecyclerView, controls a bound playback
 * service by sending it intents, and updates its controls from the broadcasts that service sends
 * back. onStart binds the playback and cache services and registers receivers for playback, cache,
 * ringtone and playlist-manager broadcasts, and onStop undoes each of these steps. The playlist is
 * built directly from resource arrays, or, when it is expandable, a separate manager service loads
 * or expands it and reports back by broadcast; the receiver then replaces the `playlist` field and
 * hands it to the playback service. That one `playlist` object is shared by the list adapter, the
 * playback service and the background cache-sync task, so most paths check isPlayingThisPlaylist
 * before they act on service state. Shuffle and repeat modes live in shared preferences and are
 * applied again whenever a playlist arrives.
 */
package com.elvenix.MaherZain;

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
import android.support.v4.content.ContextCompat;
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
 * The activity listens to clicks on its own transport controls, and to row taps and row
 * context-menu requests from PlaylistAdapter. The adapter is given this activity for all three
 * roles in setupRecycler.
 */
public class Audio281064 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * One navigation helper shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentNavigation activityLookup = new AndromoActivity.ParentNavigation();

    /**
     * Receives the playback service's broadcasts. Every action is ignored unless the service's
     * playlist is the same as this screen's, so playback started from another list never moves
     * this seek bar or changes these buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.elvenix.MaherZain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.elvenix.MaherZain.extra.STATE");
                    intent.getIntExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading. The title is read again from the service, the
                        // pause button is shown ahead of playback, and the clock is reset to 0:00
                        // so the previous track's time does not linger.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar reads the new duration and position from the service
                            // and starts the once-a-second progressUpdater while the service
                            // reports that it is playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // The play button comes back, and the current-time label starts
                            // blinking to mark the pause.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                // onStop clears the seekBar field, so a Stopped broadcast that
                                // arrives first after a restart has to look the view up again.
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            // The blink timer runs only while Paused. Every other state stops it
                            // and shows the time view.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, except when it already shows the
                            // no-track string, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows draw their own play state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvenix.MaherZain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar takes from the service's duration; the same value is
                        // formatted for the clock.
                        int position = intent.getIntExtra("com.elvenix.MaherZain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elvenix.MaherZain.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text gives the no-track string. A non-empty text that
                    // arrives while the service is Stopped and the title is not the no-track
                    // string gives a blank title, which keeps the blank set by the Stopped branch
                    // above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.elvenix.MaherZain.broadcast.TRACK_CHANGED".equals(action)
                        && "com.elvenix.MaherZain.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the track title. A missing
                    // message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts. These can request autoplay of a finished download, a full
     * resync after the cache loads, and in every case a redraw of the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads asked to play start when their file is there; the rows show the new states.
            String action = intent.getAction();
            // Only a download that was asked to autoplay (see context-menu group 11) starts
            // playback, and only once its file is downloaded or was already cached. The URI is
            // mapped back to a row; a URI not in this playlist gives -1 and nothing plays.
            if (playlist != null && intent.getBooleanExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false)
                    && ("com.elvenix.MaherZain.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.elvenix.MaherZain.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.elvenix.MaherZain.extra.FROM_URI"));
                if (index != -1) {
                    onTrackSelected(index);
                }
            }
            if ("com.elvenix.MaherZain.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED means the cache's records are now readable, so CacheSyncTask reconciles
                // every row against them.
                syncCache();
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads row cache states through this reference, so it receives the
                // current one on every broadcast.
                adapter.setCacheLoader(cacheService);
                adapter.notifyDataSetChanged();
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
     * Receives results from the playlist manager service. These are a saved playlist that was
     * loaded, a missing saved playlist, a freshly expanded playlist, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist = null;

                // Computed before `playlist` is replaced. It asks whether the service had no
                // playlist, or held one matching the list this screen showed until now.
                boolean asSameAs = audioService == null ||
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist);
                // The modes are read from preferences before the loaded playlist is adopted, so
                // the user's current choices overwrite whatever the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                loadedPlaylist = Audio281064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The loaded playlist goes to the service first, so it takes over the
                    // service's current index and playback state before the adapter draws it.
                    syncServicePlaylist(playlist);

                    setupRecycler();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist, with its current modes, back through the
                    // manager.
                    savePlaylist();

                    // When the service was idle or already on this list, it receives the new
                    // instance, and its pendingStartIndex is reset to 0.
                    if (asSameAs && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // When the service is paused on this list, the blink starts again,
                            // because the new playlist came without any state broadcast.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is built again from the resource
                // arrays. The answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED but does not call savePlaylist, because
                // expandPlaylist asks the manager to save after expanding. It always ends by
                // stopping the refresh spinner.
                Playlist loadedPlaylist = null;

                boolean asSameAs = audioService == null ||
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                loadedPlaylist = Audio281064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecycler();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (asSameAs && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                }

                // Stops the refresh spinner even when getCurrentPlaylist returned null, so a
                // failed expansion does not leave it spinning.
                hideRefreshItem();
            } else if (!"com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is optional. Only an expansion error changes the UI, by
                // stopping the spinner; every other status is ignored.
                String statusName = intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receivers are created and registered in onStart, then unregistered and set to null in
     * onStop. A null field therefore means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache connection completes and cleared in onStop. Paths that need it fall back
     * to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set true as soon as bindService is called in onStart, before the connection completes, so a
     * second onStart does not bind twice. onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * At most one sync task runs at a time: syncCache cancels the previous task before it starts a
     * new one, and onStop cancels whichever task is running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track-info dialog's content view. It is inflated once in onCreateDialog(2) and filled
     * each time in onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * The track-info fields and scroll offset are saved and restored through instance state, so
     * the info dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value at restore time means the progress
     * dialog was open, and onPrepareDialog(3) reads it to start the lookup.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI by isNewHtml, and saved and restored under the key
     * "LastBad7Html". It is volatile because the background info tasks and the UI thread may both
     * touch it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold entries that the manager service must expand. It decides
     * whether onCreate loads or builds the list, whether onRestart reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where both a playlist and a service are present starts track 0.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is built, and null whenever the refresh item has been removed
     * from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed.
     * onCreateOptionsMenu acts on it, and it is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows. It can be replaced by a manager broadcast, or by the
     * service's own instance when that instance matches, so other objects should not keep an old
     * reference to it.
     */
    private Playlist playlist;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The time, title and button views below are looked up lazily the first time they are used.
     * titleView and seekBar are cleared in onStop so they are found again after restart.
     */
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers and persisted across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Holds the value returned by AppUtils.getAppNameResId, set once in onCreate while it is still
     * -1, and later passed to AppUtils.getAppName for the share fallback text.
     */
    int listeningColor = -1;
    /**
     * The pending ringtone request: the code is 1 for ringtone, 2 for notification and 3 for
     * alarm, and -1 means nothing is pending. It survives the trip through the system settings
     * screen and the permission dialog.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the row chosen in the context menu, not a RingtoneManager
     * type. It is -1 when nothing is pending.
     */
    private int permissionRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Replaced by applyThemeColor, which onCreate and onToolbarSwatchReady both call. Controls use
     * primaryTint, and inactive shuffle and repeat indicators use accentTint.
     */
    private int primaryTint = -536870913;
    private int accentTint = -536870913;
    /**
     * serviceBinding becomes true when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the track context-menu entries and the toolbar share action. All of them
     * are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread.
     * Background info callbacks use it to reach dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * A copy of the last title set through setTrackTitle. It is kept even when the title view is
     * missing, is compared against the no-track string, and is persisted across recreation.
     */
    private String statusText;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service instance. It is dereferenced at once,
            // and audioService is used on the next line without a null check.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // The service's playlist and this screen's playlist are reconciled. An empty service
            // gets ours without autostart; a matching service list replaces ours, so the adapter,
            // the service and this screen all share one object with one current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingStartIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.pendingStartIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that was waiting for the service starts the first track now and is
                // consumed.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /** Brings the rows' cache states in line with the cache and the player. */
    private void syncCache() {
        // Cancels the running pass, so only the newest task writes cache states. Rows could
        // flicker if two passes ran over the same items at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads everything through this field, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    
    private AudioCacheServiceReceiver cacheReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            ServiceBinder binder = (ServiceBinder)arg1;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Each screen keeps its cache records in its own file. The file is selected before the
            // first sync reads it.
            cacheService.selectCache("Audio281064_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
        }
    };
    /**
     * Runs the blink runnable while started. Each tick flips the current-time label between
     * visible and invisible. Paused starts it; Preparing, Playing and Stopped stop it and leave
     * the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Moves the seek bar and the clock from the service's position, then posts itself again after
     * 1000 ms as long as the service reports playing. When playback stops, the chain ends on its
     * next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a web URI, if present, is appended after a space. Without a title
     * the URI alone is used, and the result is placed into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = (artist != null) && (artist.length() > 0);
                boolean albumValid = (album != null) && (album.length() > 0);
                boolean yearValid = (year != null) && (year.length() > 0);
                // The parenthesis is written only when at least one of artist, album and year is
                // non-empty. The parts are joined with ", " in the order artist, album, year.
                if (artistValid || albumValid || yearValid) {
                    title += " (";
                    if (artistValid) {
                        title += artist;
                        if (albumValid) {
                            title += ", " + album;
                        }
                        if (yearValid) {
                            title += ", " + year;
                        }
                    } else if (albumValid) {
                        title += album;
                        if (yearValid) {
                            title += ", " + year;
                        }
                    } else if (yearValid) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }

        String listeningText = getString(R.string.listening_to, title);
        return listeningText;
    }

    /** The track-info lookup has ended. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** New track-info fields start at the top of the dialog. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** No track is waiting for its info any more. */
    void updateTrackInfoDisplay() {
        gettingTrackInfo = null;
    }

    /**
     * Called when an info lookup finishes. It clears the lookup state at once, then posts the
     * dialog work to the UI-thread handler. It closes the progress dialog (3), fills the
     * track-info fields, and opens the info dialog (2), which onPrepareDialog fills from those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String metaData;
                    // Example: a live result with a song title gives a two-line-separated title,
                    // "Item title" then "Song title", plus five lines: online or offline by
                    // status, current and unique listeners, peak, maximum and bitrate. A null or
                    // empty result shows the item title only.
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        metaData = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        metaData = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = metaData;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by the `which` argument.
     * Dismissing the dialog any other way reaches the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(prompt).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when the
     * caller says playing and the service is on this screen's playlist, so another list's playback
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog(3) uses it to decide
     * whether to query a live stream.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is created lazily and then reused, so a new message replaces the one on screen
     * instead of queuing behind it. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A themeColor of -1 means the primary tint comes from the toolbar theme's text colour. The
     * accent is a dimmed form of the primary when the theme resolves. Transport buttons and time
     * labels get the primary tint, and the shuffle and repeat indicators get the accent, which the
     * indicator updaters raise to primary when a mode is on.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeUtils.getThemeTextColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            primaryTint = themeColor;
        }
        accentTint = primaryTint;
        int accentId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentId != 0) {
            accentTint = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, accentId), primaryTint);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryTint);
        }
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryTint);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryTint);
        }
    }

    /**
     * The first step of setting a sound: it records the pending request, then asks the user to
     * open the system write-settings screen. That screen returns through onActivityResult with
     * request code 50, which continues with the storage step. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this app's own package, so the settings screen opens on
                                // this app's write-settings toggle.
                                intent.setData(Uri.parse("package:com.elvenix.MaherZain"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The second step: it needs WRITE_EXTERNAL_STORAGE before the sound can be set. When that is
     * missing, it explains the request first or asks directly, and onRequestPermissionsResult
     * finishes the job. When it is already granted, the sound is set now and the pending request
     * is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission to access the storage is required.
                                        ActivityCompat.requestPermissions(Audio281064.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The request codes map to sound types: 1 to ringtone, 2 to notification and 3 to
                // alarm. The second argument is the row position.
                case 1:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService as the given RingtoneManager type. Each failed
     * precondition shows its own toast instead: external storage not mounted, no playlist, an
     * invalid index, or a live stream.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony. On a device whose phone type is NONE, only
                        // notification and alarm sounds go through. Example: a Wi-Fi-only tablet
                        // choosing "ringtone" gets the Wi-Fi toast.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.elvenix.MaherZain.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is sent with the item so the service can locate
                            // a file relative to it.
                            setRingtoneService.putExtra("com.elvenix.MaherZain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves this playlist's cursor to the row, then gives the playlist to the service and starts
     * the play action for that index. The cursor moves even when there is no service, but nothing
     * plays without one.
     */
    private void playTrackAt(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read through the adapter, so a position the adapter cannot resolve stops
            // playback from starting.
            selectedItem = (AudioItem)adapter.getItem(selectedIndex);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingStartIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio281064.this, audioService.getClass());
                playIntent.putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", selectedIndex);
                startService(playIntent);
                // updateSeekBar sets the title only while titleView is null, so clearing it makes
                // the next seek-bar refresh show the new track's text.
                titleView = null;
                // Binding with the play intent covers a service that was not yet bound.
                // onServiceConnected then calls updateSeekBar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // Stored even when the view cannot be found, so saved state and the no-track comparisons
        // still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays. An empty
     * playlist carrying the id, modes and owner is placed in the manager's static slot first,
     * because the manager works on that shared object. The finished list returns as
     * PLAYLIST_EXPANDED, and the manager saves it afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elvenix.MaherZain.Audio281064.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio281064_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio281064/playlist_766743_532887_281064";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio281064_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281064_track_files);
        expandIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281064_track_titles);
        expandIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281064_track_descriptions);
        expandIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281064_track_types);
        expandIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", "Audio281064_playlist.json");
        expandIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh spinner, or defers it until the menu exists.
        showRefreshItem();
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track
     * when the service is already playing that playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the very instance this screen uses, no index
                // mapping is needed; only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service list with different content is left alone. The service keeps
                    // playing its own list and is not given the loaded one.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if the item at that index is the item
                    // the service is playing. Otherwise the loaded list is searched for that item,
                    // first by identity and then by URI. Example: the current item sits at 4 in
                    // the service's list but at 3 in the loaded list, so the search finds 3.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(serviceCurrentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the loaded list's end, leaves the loaded list's
                    // cursor as it was.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's state, so rows built from the loaded list show the right
                // play or pause state at once.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.pendingStartIndex = 0;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, since they can mean that no row resolved.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id; onContextItemSelected reads it back
        // with getItemId and dispatches on the group. Invalid positions get no menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is used as the analytics name.
        return getString(R.string.Audio281064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities are listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // ignored; canWriteSettings is checked again, and only a pending request goes on to the
        // storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        // The super call runs for every request code, so results meant for the base class still
        // reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, so pressing
                    // play here takes over from another list. It starts at this list's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.pendingStartIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio281064.this, audioService.getClass());
                    playIntent.putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio281064.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio281064.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this list, previous and next go through the service.
                // Otherwise only this playlist's cursor moves and the rows are redrawn; nothing
                // plays.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio281064.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio281064.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // is treated as on and switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem articleMenuItem) {
        boolean handled = true;
        // Track menu items carry the row position as their id, and their group picks the action.
        // An id of -1 belongs to another menu and goes to the base class.
        int position = articleMenuItem.getItemId();

        if (position != -1) {
            switch (articleMenuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // With settings already writable, the write-settings screen is skipped and
                        // the flow goes straight to the storage step; otherwise it begins there.
                        // The same pattern covers groups 2 and 3.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Shares text for the long-pressed row, not for the track that is
                                // playing.
                                String listeningText = buildListeningText(item);
                                if (listeningText.length() == 0) {
                                    String listeningName = AppUtils.getAppName(this, listeningColor);
                                    listeningText = getString(R.string.listening_to, listeningName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Setting the item before showDialog(3) matters: onPrepareDialog(3)
                            // reads gettingTrackInfo to start the lookup, and with a null item it
                            // closes the dialog instead.
                            gettingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound, it is called directly; otherwise an intent starts it with
                        // AUTOPLAY true, so AudioCacheServiceReceiver plays the file once it is
                        // downloaded.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.elvenix.MaherZain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", item.uri);
                                intent.putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // The same download path as group 11, but with AUTOPLAY false on the
                        // intent path, so finishing the download does not start playback.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.elvenix.MaherZain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", item.uri);
                                intent.putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the request is
                        // dropped.
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of a service
                    // playing this same list. Other rows do nothing.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.pendingStartIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio281064.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.pendingStartIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio281064.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshUI = false;
                        // For the current track, this seeks to the start and sets the cache
                        // priority to 0. For another row, it only sets the priority, and only when
                        // the cache is bound. The rows are redrawn only if one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.pendingStartIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            refreshUI = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                                refreshUI = true;
                            }
                        }

                        if (refreshUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deletion works either through the bound cache service or through a
                            // DELETE intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.elvenix.MaherZain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(articleMenuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(articleMenuItem);
        }

        return handled;
    }

    /**
     * Wires up the controls and list, restores dialog and title state, then gets a playlist. If
     * the manager is idle, an expandable list is loaded and a fixed list is built directly. If the
     * manager is busy, its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio281064_activity_title);

        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            musicStub.setInflatedId(View.NO_ID);

            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so layout can skip re-measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningColor == -1) {
            listeningColor = AppUtils.getAppNameResId(this);
        }

        boolean showingDialog = false;
        if (savedInstanceState != null) {
            // showingDialog is true if the info dialog was open or a lookup was pending. Either
            // case makes the load below use a zero max age.
            showingDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog |= (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        if (!Audio281064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio281064_track_types, R.array.Audio281064_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The argument becomes the manager's MAX_AGE_MILLISECS. It is 0 while an info
                // dialog is being restored, otherwise 24*60*60*1000 = 86,400,000 ms, one day. The
                // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || showingDialog ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio281064/playlist_766743_532887_281064";
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once; no manager round trip is needed.
                Playlist.PlaylistBuilder fullBuilder = builder.addTracks(
                        this,
                        R.array.Audio281064_track_files,
                        R.array.Audio281064_track_titles,
                        R.array.Audio281064_track_descriptions,
                        R.array.Audio281064_track_types
                );
                fullBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fullBuilder.shuffleMode = getPlaylistMode();
                fullBuilder.repeatMode = getRepeatMode();
                fullBuilder.ownerClassName = getClass().getName();
                playlist = fullBuilder.build();
                setupRecycler();
            }
        } else {
            // While the manager is busy, a fresh start derives the flags from resources. A
            // recreated activity keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio281064_track_types, R.array.Audio281064_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner, and its PLAYLIST_EXPANDED broadcast will hide
            // it.
            if (Audio281064_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.setup(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme tint now; onToolbarSwatchReady applies it again when the toolbar
        // colour is known.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info. Its OK and cancel handlers both clear showingTrackInfo,
            // so the dialog is not restored after recreation.
            case 2:
                LayoutInflater layout = LayoutInflater.from(this);
                trackInfoView = layout.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running lookup and forgets its item, so
                // a late result cannot open the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with a share icon, or removed when the share
        // action is disabled.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner request made before this
        // point is acted on now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running info lookup so it cannot post dialogs to a destroyed activity. The
        // service reference is dropped; the binding itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean defaultConsumed = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                // Share text comes from the service when it has a prepared track, with its web URI
                // appended after a space. Otherwise it comes from this playlist's current item. If
                // both give nothing, the app name is used.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is excluded, so the share never says "listening to"
                    // followed by that placeholder.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    String listeningName = AppUtils.getAppName(this, listeningColor);
                    listeningText = getString(R.string.listening_to, listeningName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                defaultConsumed = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as consumed only when a playlist exists; otherwise the base
                // class also receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    defaultConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    defaultConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    defaultConsumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave defaultConsumed false, so the base class is also
                // offered these items.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio281064.this, audioService.getClass());
                    startService(stopIntent);
                }
                defaultConsumed = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the list is rebuilt, so
                // setupRecycler can scroll back to the same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                defaultConsumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                defaultConsumed = true;
                break;
        }

        return defaultConsumed ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving the scroll position here lets setupRecycler restore it when the playlist is next
        // shown.
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the stored fields each time it is shown. Artist, album, year,
        // live-stream stats and description each hide their heading, divider and text together
        // when the value is empty.
        if (id == 2) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            // Fill in headline
            TextView headlineText = trackInfoView.findViewById(R.id.title_text);
            if (headlineText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    headlineText.setText(trackInfoTitle);
                } else {
                    headlineText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Fill in artist
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Fill in album
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Fill in year
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Fill in ShoutCast info
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Fill in description
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is restored after layout because scrollTo before the text is
                    // measured would be clamped. It happens only when a description is shown.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Opening dialog 3 starts the lookup for gettingTrackInfo. Live streams are queried by
            // URI, bundled assets are read from a file descriptor, and other items are fetched
            // remotely. Each lookup reports through a listener that ends in showTrackInfo.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    // A live URI equal to lastBadHtml is not queried; it goes straight to a
                    // title-only dialog.
                    if (isNewHtml(html)) {
                        gettingTrackInfo = item;
                        ItemResultCallback listener = new Audio281064_PlaylistCallbackHandler(this, item);
                        trackInfoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ItemResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoListener listener = new Audio281064_TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask asset = new AssetTrackInfoTask(listener);
                        trackInfoTask = asset;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or missing
                            // folder opens the uri as is.
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            asset.execute(getAssets().openFd(fileName));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ItemResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remote = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remote;
                        remote.execute(item.uri);
                    }
                }
            } else {
                // No item means nothing to look up. The progress dialog is removed on a later
                // pass, after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat entries that match the saved preferences each time the menu
     * opens. Unknown repeat modes tick OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMenu.findItem(id);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOption = repeatMenu.findItem(id);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. A denied or cancelled request does
        // nothing, and the pending request is cleared after every result.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh here. An expanded but unsaved list is expanded again, and
        // a saved one is loaded if it is less than a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio281064_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file. The answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent getIntent = new Intent("com.elvenix.MaherZain.Audio281064.PlaylistManager.action.LOAD", null, this, Audio281064_PlaylistManager.class);
        getIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", "Audio281064_playlist.json");
        getIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        // The pending item is saved only while a lookup runs. Its presence on restore makes
        // onCreate treat a dialog as showing.
        if (gettingTrackInfo != null) {
            instanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is open.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers each receiver once; every step is guarded by its own flag
     * or null check, so repeated starts do not bind or register twice. It ends with a seek-bar
     * refresh, because the service may have changed while the screen was hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.changeFilter());
        }
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding also blocks a second bind while the first connection is still on its way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.elvenix.MaherZain.audio.action.START", null, Audio281064.this, AudioService.class);
            // The START action with player type 0 goes to AudioService as the binding intent.
            bindIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.MaherZain.broadcast.STATE_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvenix.MaherZain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvenix.MaherZain.Audio281064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Reverses onStart: the services are unbound, the receivers unregistered, and the running sync
     * cancelled. The title and seek-bar views are dropped so the next start finds them again, and
     * the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // An expandable list is saved here unless the manager is already saving or expanding, so
        // two writers do not work on the shared playlist at once.
        if (playlistExpandable && !Audio281064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        // -1 means no toolbar colour was found, and the controls keep their background. The
        // content colour goes to applyThemeColor, where -1 again means the theme's text colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Collapses the refresh item's action view and clears any deferred request, so a later
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * With the menu built, the spinner starts now. Otherwise the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
        // returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elvenix.MaherZain.Audio281064.PlaylistManager.action.SAVE", null, Audio281064.this, Audio281064_PlaylistManager.class);
        saveIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", "Audio281064_playlist.json");
        // The manager saves whatever sits in its static current-playlist slot, so the slot must be
        // set before the save intent starts.
        Audio281064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets shuffle on this list and on the service's list, and shuffles each one when turning it
     * on. The service's list is reshuffled only when its order differs from ours, so a shared
     * instance is not shuffled twice. The mode is written to preferences with commit, so it is on
     * disk before getPlaylistMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getSharedPreferences("com.elvenix.MaherZain.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * The service, this list and the preferences all receive the same repeat mode. Shown toasts
     * are skipped when messageText is null, as it is for menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.elvenix.MaherZain.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Active modes use the primary tint and OFF uses the dimmer accent. ONE_TRACK switches
            // to the single-repeat icon; the others use the plain repeat icon.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only raises the tint and keeps the current icon.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist matches this
     * one. The receivers, buttons and seek bar all rely on it to ignore another list's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is fully visible, in this
            // activity's own preferences. The current playback state name and track index are
            // stored with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.elvenix.MaherZain.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A missing preference gives SEQUENTIAL. A stored name that is not a ShuffleMode
            // constant makes valueOf throw. The fallbacks below run only when no preferences
            // object is returned.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(name);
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
     * Creates the adapter the first time and only repoints it afterwards, so row views are reused.
     * It then scrolls to the row saved by savePlaylistState and acts on a pending refresh.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio281064));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different list. It is consumed either way once a playlist and a
                // service exist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.elvenix.MaherZain.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A missing preference gives OFF, and a stored name that is not a RepeatMode constant
            // makes valueOf throw. The same fallback chain as getPlaylistMode follows.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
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
     * The view is always looked up again because onStop clears the field. The bar is enabled only
     * while the service plays this list. Time and duration fill in once the service is prepared,
     * and the once-a-second updater starts while playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this list.
                        // Progress set by code also fires this callback, with fromUser false, and
                        // is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                // The buttons follow the service's playing flag whenever the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission, so writing counts as allowed.
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reconciles every row's cache record with the disk and the player in the background.
     * onPostExecute redraws the list only if a record changed and the task was not cancelled. The
     * task reads the activity's fields from its worker thread through the `activity` reference.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio281064 activity;

        @Override
        protected final Boolean doInBackground(Void... indexes) {
            boolean uiChanged = false;

            // With no playlist or no bound cache, nothing is checked and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead,
                    // so the loop treats no row as current.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // Cancellation is checked on every item, so syncCache and onStop can stop a
                    // long pass between rows.
                    for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // The file counts as present only when caching is enabled and the
                                // path from the cache service exists on disk. A record still
                                // marked cached without that becomes not downloaded.
                                boolean containedFileExists = (autoDelete &&
                                        (activity.cacheService != null) &&
                                        (url != null) && (url.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(url)).exists());
                                if (cacheItem.cached && !containedFileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    uiChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable items are started
                                // here. A row marked PLAYING or STREAMING that is not the
                                // service's current track on this list is set back to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        uiChanged = true;
                                    }
                                }
                            }
                            // The current track's row shows STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; other service states leave the
                            // record alone.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        uiChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        uiChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    uiChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file check runs: cached records whose file is
                    // not found are marked not downloaded.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean containedFileExists = (autoDelete &&
                                            (activity.cacheService != null) &&
                                            (url != null) && (url.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(url)).exists());
                                    if (!containedFileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        uiChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(uiChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean uiChanged) {
            // A cancelled task leaves the rows untouched, because a newer pass or onStop has
            // already taken over.
            if (!isCancelled() && uiChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
