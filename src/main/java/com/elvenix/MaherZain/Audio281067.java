/*
 * Android activity that shows a fixed playlist of audio tracks in a RecyclerView and controls
 * playback through a bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks Audio281067_PlaylistManager to load or expand it, and that manager
 * replies with broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers receivers whose broadcasts drive the seek bar, title, play/pause buttons
 * and row states; onStop undoes each of those steps. Commands reach the service as intents built
 * from action strings that the service itself supplies. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * An audio playlist activity for the Android platform.
 */
public class Audio281067 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Prefix for the two per-screen file names built in this class: the cache file selected in
     * cacheConnection and the playlist JSON file used by loadPlaylist, expandPlaylist and
     * savePlaylistFile.
     */
    private static final String BASE_NAME = "Audio281067";
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes; setShuffleMode
     * and setRepeatMode write it, getShuffleMode and getRepeatMode read it, so the modes persist
     * across launches.
     */
    private static final String PLAYER_PREFS = "com.elvenix.MaherZain.AudioActivity";
    /**
     * Keys inside PLAYER_PREFS; each stores an enum constant name, which the getters turn back
     * into an enum with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int SHARE_PERMISSION_REQUEST_CODE = 50;

    /**
     * These three codes serve both as permission request codes passed to requestPermissions and as
     * the tag that requestStoragePermission and onRequestPermissionsResult map to a
     * RingtoneManager sound type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog starts the lookup, and showTrackInfo swaps it for the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState from the live scroll
     * view and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts filled by showTrackInfo, kept across recreation through the saved state,
     * and shown by onPrepareDialog, which hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showing the progress dialog, read by
     * onPrepareDialog to start the lookup, and saved so a recreated activity knows a lookup was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button or cancel, and
     * checked by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item URI by isNewErrorHtml to decide whether a live-stream lookup is
     * started; saved and restored with the instance state.
     */
    volatile String lastErrorHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no accent colour is known yet; onCreate then replaces it with
     * AppUtils.getAppNameResId, and the value is later passed to AppUtils.getAppName when building
     * share text.
     */
    int accentColor = -1;

    /**
     * Set when the player connection is made and cleared in onDestroy; most controls check it for
     * null and do nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound cache service; set on connection and nulled in onStop, so callers fall back to sending
     * intents when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Whether the playlist comes from the PlaylistManager rather than straight from resources;
     * restored from the saved state and decides refresh, save and restart behaviour.
     */
    private boolean playlistExpandable;

    /**
     * Only one cache sync task is tracked; syncCache cancels the previous one before starting a
     * new one.
     */
    private PlaylistCacheTask cacheTask;

    private static boolean firstLaunch = true;
    /**
     * Static, so it is shared by all instances of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * When true, the next refreshAdapter or player connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingPlaybackStart;

    /**
     * Last text passed to setTrackTitle, saved and restored so the title survives recreation;
     * receivers compare it with the no_track string to decide whether to blank it.
     */
    private String statusText;

    /**
     * A value of -1 means nothing is pending; these hold the requested sound type and row while
     * the user passes through permission dialogs or the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast, so a new shuffle or repeat message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Colours used for control icons and texts; applyColors overwrites both before they are relied
     * on, and the repeat and shuffle icons switch between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * View of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound follows the player connection callbacks; serviceStarting is set when
     * bindService is issued so that onStart does not bind twice and onStop also unbinds a
     * connection that has not completed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set right after bindService in onStart rather than on connection, so onStop unbinds even if
     * the cache service never connected.
     */
    private boolean cacheBound;

    // Optional menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * Flags consulted both when building a row's context menu and again when an item from it is
     * chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
     * removed.
     */
    private boolean shareInActionBar = true;

    /**
     * Handles the music control buttons. Each playback command is an intent to the service class
     * with an action string obtained from the service, so nothing happens before the player
     * connection exists; shuffle and repeat only change modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service must hold this playlist before the play intent arrives, so
                        // that the track index in the intent refers to it.
                        audioService.setPlaylist(playlist);

                        audioService.pendingStartIndex = 0;

                        String action = audioService.getPlayAction();
                        Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                        // Plays the playlist's current track, or index 0 when there is no
                        // playlist; player type 0 matches the type used when binding in onStart.
                        serviceIntent.putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        // Both return values are discarded here, as at every other call site in
                        // this class.
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop go through startService as well, so the service receives them as
                // start commands rather than direct method calls.
                case R.id.pause:
                    if (audioService != null)
                    {
                        String action = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        String action = audioService.getStopAction();
                        Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service plays this playlist the service moves to the previous track;
                // otherwise only the activity's playlist index moves and the rows are redrawn to
                // show the new current track without starting playback.
                case R.id.prev:
                    if (isPlaylistPlaying())
                    {
                        String action = audioService.getPreviousAction();
                        Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Mirrors the previous button, using Playlist.AdvanceReason.MANUAL when only the
                // local index moves.
                case R.id.next:
                    if (isPlaylistPlaying())
                    {
                        String action = audioService.getNextAction();
                        Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
                // with a confirming toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        String toastMessage = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                    } else
                    {
                        String toastMessage = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the current mode comes
                // from preferences through getRepeatMode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    switch (currentRepeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
    }

    /**
     * Called by the adapter when a row is tapped and by the cache receiver for autoplay; negative
     * positions are ignored, any other value is handed to playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id encodes the row
     * position, which onContextItemSelected reads back; nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group Menu.FIRST + 5 is the track-info entry, offered only when the row has an
                // item.
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry additionally needs telephony, checked through hasTelephony.
            if (ringtoneMenuEnabled)
                if (hasTelephony())
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio281067_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" variant.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates audio_main, which must provide the recycler, the control stub and the ad layout
     * that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist items in line with the player.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it at once;
         * syncCache sets it.
         */
        Audio281067 activity;

        /**
         * Runs off the main thread and walks every playlist row, correcting the cache service's
         * record for that row against the files on disk and the player's state. Returns Boolean
         * true when any record changed, so onPostExecute redraws the rows only then.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // With caching disabled every entry marked as cached is reset; with auto-download
                // enabled queued rows are downloaded.
                boolean cleanCache = CachePreferences.isCacheEnabled();
                boolean cachePlaylist = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean serviceUsesPlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // When the service is on another playlist an empty item is used, so no row
                    // matches it as the service's track.
                    AudioItem serviceTrack = serviceUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        // Checked once per row so that a cancel from syncCache or onStop stops the
                        // walk early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isServiceTrack = item.matches(serviceTrack);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    // Example: caching on and the file at getFilePath(uri) present
                                    // keeps the entry; caching off, an empty URI or a missing file
                                    // marks it as not downloaded and flags a redraw.
                                    if (!cleanCache || activity.cacheService == null || uri == null || uri.length() == 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists())
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams, using the
                                // same arguments as the plain download menu entry.
                                if (cachePlaylist && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!serviceUsesPlaylist || !isServiceTrack)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track then gets its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; otherwise
                            // its status is left as already set.
                            if (serviceUsesPlaylist && isServiceTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (!cleanCache || activity.cacheService == null || uri == null || uri.length() == 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists())
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }


            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Not called for a cancelled task; the extra isCancelled check and the null check on the
         * recycler guard the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateRequired = (Boolean) result;

            if (!isCancelled() && updateRequired && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the player controls from the audio service broadcasts.
     *
     * @see AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the bound service holds this activity's playlist.
         * STATE_CHANGED updates title, seek bar, play/pause buttons and the blinking time, then
         * redraws all rows; the other actions update position, title or error text.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Capture info if playlist is playing
            if (isPlaylistPlaying())
            {
                // Capture info if player state has changed
                if ("com.elvenix.MaherZain.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    String stateString = intent.getStringExtra("com.elvenix.MaherZain.extra.STATE");
                    // The player type extra is read and discarded.
                    intent.getIntExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);
                    // The state extra must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf accepts nothing else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    RecyclerView.Adapter adapter;
                    switch (state)
                    {
                        // Preparing: the title comes from the service, the pause button shows,
                        // blinking stops with the time left visible, and the position resets to
                        // 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseVisibility(true);
                            if (blinkController != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Playing: updateSeekBar reads duration and position and starts the
                        // once-a-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkController != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused: the play button returns and the current time starts blinking.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkController != null) blinkController.start();
                            break;

                        // Stopped: onStop may have cleared the seekBar field, so it is looked up
                        // again before being reset.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkController != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }
                    // Rows are redrawn after every state change so their state icons follow the
                    // player.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.elvenix.MaherZain.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    // The position extra uses the same units as the seek bar maximum, which
                    // updateSeekBar takes from getDuration.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.elvenix.MaherZain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    // An empty text becomes no_track; a non-empty one is replaced by an empty
                    // title while the player is stopped and the title is not already no_track.
                    String status = intent.getStringExtra("com.elvenix.MaherZain.extra.NOW_PLAYING_TEXT");
                    if (status == null || status.length() == 0)
                        status = getString(R.string.no_track);
                    else
                    {
                        if (audioService != null)
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                    status = "";
                    }
                    setTrackTitle(status);
                } else if ("com.elvenix.MaherZain.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                } else if ("com.elvenix.MaherZain.broadcast.ERROR".equals(intentAction))
                {
                    // A non-null error message replaces the track title.
                    String errorMessage = intent.getStringExtra("com.elvenix.MaherZain.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts of the audio cache service.
     *
     * @see AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Downloads asked to play start when their file is there; the rows show the new states.
            String action = intent.getAction();
            // Example: a download started with AUTOPLAY true ends with DOWNLOADED; the row whose
            // URI matches FROM_URI is then played through onTrackSelected, while a URI not in the
            // playlist gives -1 and is ignored.
            if (playlist != null && intent.getBooleanExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false)
                    && ("com.elvenix.MaherZain.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.elvenix.MaherZain.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                int index = playlist.indexOfUri(intent.getStringExtra("com.elvenix.MaherZain.extra.FROM_URI"));
                if (index != -1)
                {
                    onTrackSelected(index);
                }
            }
            // LOADED means the cache index is available, so the rows are checked again.
            if ("com.elvenix.MaherZain.AudioCache.broadcast.LOADED".equals(action))
            {
                syncCache();
            }
            // Every cache broadcast re-attaches the current cacheService to the adapter and
            // redraws, so rows read fresh cache states.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheLoader(cacheService);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies results from Audio281067_PlaylistManager. Loaded and expanded playlists replace the
     * activity's playlist while keeping the user's shuffle and repeat modes, and are handed to the
     * service when it has no playlist or an equal one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Means the service should adopt the new playlist: true when the service has no
            // playlist or one equal to the current one.
            boolean playing = false;
            String status = null;

            String intentAction = intent.getAction();

            // The comparison uses the old playlist, before it is replaced below.
            if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        playing = true;
                    } else
                    {
                        if (audioService.getPlaylist().isSameAs(playlist))
                        {
                            playing = true;
                        }
                    }
                }

                // Remember any user settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new playlist
                Playlist loadedPlaylist = Audio281067_PlaylistManager.getCurrentPlaylist();
                // The manager publishes its result through a static current playlist, not through
                // the intent.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run before refreshAdapter so the new playlist already carries the
                    // service's current index and playback state when the rows are drawn.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager's SAVE action.
                    savePlaylistFile();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                    updateSeekBar();
                    // After the swap, a paused player of this playlist resumes the blinking time.
                    if (audioService != null)
                        if (isPlaylistPlaying())
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                                if (blinkController != null)
                                    blinkController.start();
                }
            } else if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No saved playlist was usable, so one is built from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            } else if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            } else if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        playing = true;
                    } else
                    {
                        if (audioService.getPlaylist().isSameAs(playlist))
                        {
                            playing = true;
                        }
                    }
                }

                // Remember any user settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new playlist
                Playlist loadedPlaylist = Audio281067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by hiding the refresh progress.
                String temp;
                temp = intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS");
                if (temp != null)
                {
                    status = temp;
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result broadcasts; both actions are accepted and
     * neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            } else if ("com.elvenix.MaherZain.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Player connection. On connect it takes the AudioService from the binder, refreshes the seek
     * bar, and reconciles playlists: an empty service gets this playlist without autostart, and a
     * service already holding an equal playlist lends its own instance to the activity and
     * adapter. A pending start then plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioService temp;
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service, and its current referent is taken.
            temp = (AudioService) binder.serviceReference.get();
            audioService = temp;

            serviceBound = true;
            updateSeekBar();
            // Reconnecting to a paused player resumes the blinking time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null) blinkController.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.pendingStartIndex = 0;
                    audioService.setAutoStart(false);
                } else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing the service's instance means later index and mode changes on
                        // either side are seen by both.
                        playlist = servicePlaylist;

                        audioService.pendingStartIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }

                if (pendingPlaybackStart)
                {
                    playTrack(0);
                    pendingPlaybackStart = false;
                }
            }
            // Icons are refreshed even without a playlist, since the modes come from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /** Brings the rows' cache states in line with the cache and the player. */
    private void syncCache()
    {
        // Cancelling lets the older walk stop at its next row check and skips its onPostExecute,
        // so only the newest run redraws.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        // The task reads the playlist and services through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }
    
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cache connection: on connect it selects this screen's cache file and starts a sync so the
     * rows reflect cached files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioCacheService temp;
            ServiceBinder binder = (ServiceBinder) service;
            temp = (AudioCacheService) binder.serviceReference.get();
            cacheService = temp;

            cacheBound = true;
            // Example: BASE_NAME gives "Audio281067_cache.dat".
            String filename = BASE_NAME + "_cache.dat";
            cacheService.selectCache(filename);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible; start is called when
     * playback pauses, and each stop is followed by forcing the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first run after start hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Copies the player's position into the seek bar and time text, then reposts itself after 1000
     * ms while the player is playing; once playback stops, no further run is scheduled.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekMSec = audioService.getCurrentPosition();
                // -1 means the player has no position, shown as 0:00.
                if (seekMSec != -1)
                {
                    seekBar.setProgress(seekMSec);
                    setCurrentTimeText(TimeFormatter.format(seekMSec));
                } else
                {
                    seekBar.setProgress(seekMSec);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Created with the activity, so posted work runs on the main thread; used to show track info
     * and to dismiss the progress dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Example: title "Song", artist "A", album "B", year "C" gives "Song (A, B, C)". A web URI is
     * then appended after a space. Without a title, the URI is used, or "" if there is none. The
     * result is always wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = null;

        if (item != null)
        {
            result = item.title;
            if (result != null && result.length() > 0)
            {
                // The locals take the item's artist, album and year in that order, and the bracket
                // lists whichever are non-empty in that order, separated by commas.
                String subtitle = item.artist;
                String artist = item.album;
                String album = item.year;

                boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);

                if (hasSubtitle || hasArtist || hasAlbum)
                {
                    result += " (";
                    if (hasSubtitle)
                    {
                        result += subtitle;
                        if (hasArtist)
                            result += ", " + artist;
                        if (hasAlbum)
                            result += ", " + album;
                    } else if (hasArtist)
                    {
                        result += artist;
                        if (hasAlbum)
                            result += ", " + album;
                    } else if (hasAlbum)
                    {
                        result += album;
                    }
                    result += ")";
                }
                // Applied after the bracket, so a web URI follows the title and details.
                if (item.hasWebUri())
                {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else
            {
                // With no title the URI alone is used, or an empty string.
                result = item.uri;
                if (result == null || result.length() == 0)
                    result = "";
            }
        } else
            result = "";

        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the pending request, then asks the user to allow system-setting changes. OK opens the
     * system screen for this package, whose result arrives in onActivityResult under
     * SHARE_PERMISSION_REQUEST_CODE; any other button or a cancel clears the pending request.
     */
    private void requestWriteSettings(int request, int trackIndex)
    {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elvenix.MaherZain"));
                                startActivityForResult(intent, SHARE_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                        return;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks for external storage write access if it is missing, either after a rationale dialog or
     * directly, with the sound request code as permission code so onRequestPermissionsResult knows
     * which sound to set. When access is already granted the sound is set at once and the pending
     * request cleared.
     */
    private void requestStoragePermission(int request, int trackIndex)
    {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Uses the stored code, which equals request unless the
                                        // pending state was cleared meanwhile.
                                        ActivityCompat.requestPermissions(Audio281067.this, permissions, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                                return;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else
            {
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, request);
            }
        } else
        {
            switch (request)
            {
                case RINGTONE_REQUEST_CODE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST_CODE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxperiod is the allowed age in milliseconds, for
     * example 24*60*60*1000 = 86,400,000 for one day.
     */
    private void loadPlaylist(long maxperiod)
    {
        String filename = BASE_NAME + "_playlist.json";

        Intent serviceIntent = new Intent("com.elvenix.MaherZain.Audio281067.PlaylistManager.action.LOAD", null,
                this, Audio281067_PlaylistManager.class);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxperiod);
        startService(serviceIntent);
    }

    /** The track-info lookup has ended. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
    }

    /** New track-info fields start at the top of the dialog. */
    void refreshTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /** No track is waiting for its info any more. */
    void updateTrackInfoDisplay()
    {
        pendingTrackItem = null;
    }

    /**
     * Receives a lookup result, clears the running task and pending item, and posts the UI work to
     * the handler. The posted code removes the progress dialog, composes the info fields and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final ItemResult result)
    {
        trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If the "wait" dialog is visible then dismiss it
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // With no result only the playlist title is shown and the stream section is
                    // empty.
                    if (result == null || result == ItemResult.empty())
                    {
                        // Create the minimal track information
                        trackInfoTitle = pendingTrackItem.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String separator = System.getProperty("line.separator");

                        // Example: title "Radio" and stream song "Song" give "Radio", two line
                        // breaks, then "Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = pendingTrackItem.title + separator + separator + result.getSongTitle();
                        else
                            trackInfoTitle = pendingTrackItem.title;

                        // A non-zero status shows online, zero offline; then one line each for
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are always cleared, so those dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = pendingTrackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The return value is discarded.
                    isNewErrorHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service, first copying the service's current track and playback
     * state into it when the service plays an equal playlist held in another instance. If the
     * service holds a playlist that is neither the activity's playlist field nor equal to
     * newPlaylist, the method returns and the service keeps its own.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // Callers assign newPlaylist to the playlist field first, so an identical instance
                // only needs the playback state copied.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Select the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched by identity, then by URI. Example:
                    // service index 3 but its item is found at 5 in the new list, so 5 becomes
                    // current; not found gives -1 and the index is left as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingStartIndex = 0;
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, saves it in
     * preferences and updates the icon. SHUFFLE reshuffles the activity's playlist, and the
     * service's playlist is reshuffled only when its order differs from the activity's, which
     * avoids a second shuffle when both share one instance.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist servicePlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        } else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = true;
                if (playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the getters see the new mode at once.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain one, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set just above, so the active colour is what
                    // shows.
                    icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour; SHUFFLE only
     * recolours, keeping the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, updates the icon, saves it
     * in preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons call okListener, which tells them apart by the which argument; a back press or
     * outside touch calls onCancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * True when the bound service holds a playlist equal to this one, whether or not it is
     * currently playing; most playback handlers check this.
     */
    private boolean isPlaylistPlaying()
    {
        boolean result = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Pause shows only when the caller says playing and this playlist is the service's; play shows
     * otherwise. Buttons are looked up lazily, so fields cleared elsewhere are refilled.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only for a non-null value different from the stored one; null always gives false.
     */
    private boolean isNewErrorHtml(String html)
    {
        boolean result = false;

        if (html != null)
            if (!html.equals(lastErrorHtml))
                result = true;

        return result;
    }

    /**
     * From API 23 writing system settings needs a user grant checked with
     * Settings.System.canWrite; older versions need none.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = android.provider.Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony()
    {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 takes the text colour of the toolbar theme; any other value is used as is.
     * The inactive colour is a dimmed version of the active one when a toolbar theme exists, else
     * equal to it; shuffle and repeat start inactive until their icons are updated by mode.
     */
    private void applyColors(int accentColor)
    {
        int themeResId;

        if (accentColor == -1)
        {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) activeColor = ThemeUtils.getThemeTextColor(ThemeUtils.getTheme(this, themeResId));
        } else
            activeColor = accentColor;

        inactiveColor = activeColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, themeResId), activeColor);

        ImageView playView = findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Asks SetRingtoneService to install a row's track as ringtone, notification or alarm sound;
     * the result comes back as a broadcast to SetRingtoneReceiver. It needs mounted external
     * storage, a valid row, a non-live item and, for ringtones, telephony; each failed check shows
     * its own toast.
     */
    private void setSystemSound(final int selectedIndex, int soundMode)
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(selectedIndex))
                    item = playlist.getItem(selectedIndex);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundMode)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        if (!hasTelephony() && (soundMode == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvenix.MaherZain.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elvenix.MaherZain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_TYPE", soundMode);

                            this.startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundMode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and the text silently skipped when it is missing.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Makes the row current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service and sends a play intent with the row index.
     */
    private void playTrack(int selectedIndex)
    {
        AudioItem item;
        if (playlist != null)
            playlist.setCurrentIndex(selectedIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(selectedIndex);
        else
            item = null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.pendingStartIndex = 0;
                audioService.setAutoStart(false);

                String action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                serviceIntent.putExtra("com.elvenix.MaherZain.extra.TRACK_INDEX", selectedIndex);
                startService(serviceIntent);
                // Clearing the cached view makes updateSeekBar take the title from the service
                // again, and setTrackTitle look the view up anew.
                titleView = null;
                // When not yet bound, the play intent itself is used to bind, and serviceStarting
                // stops onStart from binding again.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    /**
     * Stores the text even when no title view exists, so the saved state keeps it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundMode)
    {
        String result;
        switch (soundMode)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundMode);
        }
        return result;
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores an empty playlist shell with this screen's id, modes and owner class as the manager's
     * current playlist, then asks the manager to fill it from the resource arrays and save it. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.elvenix.MaherZain.Audio281067.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio281067_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio281067/playlist_766743_532887_281067";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio281067_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281067_track_files);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281067_track_titles);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281067_track_descriptions);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281067_track_types);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", BASE_NAME + "_playlist.json");
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, with this activity as the three listeners, or swaps its
     * playlist later. It then scrolls to the row saved by savePlaylistState and handles a pending
     * start.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio281067));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Example: a saved listIndex of 7 scrolls row 7 into view; with nothing saved the
                // list starts at row 0.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (pendingPlaybackStart && playlist != null && audioService != null)
            {
                boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the player is stopped, or paused on another playlist; a
                // paused player of this playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsService))
                    playTrack(0);
                pendingPlaybackStart = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. Because valueOf never returns
     * null, the playlist and service fallbacks are reached only when no preferences object is
     * returned; a stored name that is not a constant throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String prefMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefMode);
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    result = audioService.getRepeatMode();
                else
                    result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String prefMode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefMode);
        }

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else
                    result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index, into this activity's private preferences; refreshAdapter later scrolls back to that
     * row.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Fall back to the start of the list when no item is completely visible
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null)
                    {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the cache and player services and registers the four receivers. Each receiver is
     * created only when its field is null, so repeated starts do not register twice; onStop clears
     * the fields.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound at once so onStop unbinds even if the connection never completes.
            cacheBound = true;
        }
        if (cacheReceiver == null)
        {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.changeFilter());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // A binding already under way is not started again.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.elvenix.MaherZain.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.elvenix.MaherZain.extra.PLAYER_TYPE", 0);

            // Only binds; BIND_AUTO_CREATE creates the service if needed, and the connection
            // callback completes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvenix.MaherZain.broadcast.STATE_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvenix.MaherZain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvenix.MaherZain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvenix.MaherZain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Restores the seek bar if the service is already connected; otherwise the connection
        // callback does it.
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds and unregisters everything, saves an expandable playlist unless the
     * manager is busy, cancels the cache sync, and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Skipped while the manager is saving or expanding, so its own write is not raced.
        if (playlistExpandable)
            if (!Audio281067_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // See if we have a bound service, or one still connecting
        if (this.serviceBound || this.serviceStarting)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateSeekBar re-reads the title from the service.
        titleView = null;

        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Refresh item with progress action view, present only when needsRefresh; progressWhenReady
     * remembers a showRefreshMenu call made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean needsRefresh;
    private boolean progressWhenReady;

    /**
     * On return from the write-settings screen, a granted permission continues the pending sound
     * request with the storage check; otherwise the pending request is dropped. The request
     * continues only when both a code and a row are pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SHARE_PERMISSION_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                } else
                    pendingRequestCode = pendingTrackIndex = -1;
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A dominant colour of -1 leaves the controls background unchanged; the accent colour is
     * always applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor)
    {
        if (dominantColor != -1)
        {
            toolbarColor = dominantColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(accentColor);
    }

    /**
     * Decodes the row context menu: the item id is the row position and the group id the action.
     * Sound entries first ensure write-settings access, then storage access; the other groups
     * share, fetch info, manage cached copies, or control playback of that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int selectedIndex;

        selectedIndex = item.getItemId();

        if (selectedIndex != -1)
        {
            switch (item.getGroupId())
            {
                case Menu.FIRST:
                    if (ringtoneMenuEnabled)
                    {
                        // Without write-settings access the user is sent to the system screen
                        // first, and onActivityResult resumes the request.
                        if (canWriteSettings())
                            requestStoragePermission(RINGTONE_REQUEST_CODE, selectedIndex);
                        else
                            requestWriteSettings(RINGTONE_REQUEST_CODE, selectedIndex);
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 1:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, selectedIndex);
                        else
                            requestWriteSettings(NOTIFICATION_SOUND_REQUEST_CODE, selectedIndex);
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 2:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(ALARM_SOUND_REQUEST_CODE, selectedIndex);
                        else
                            requestWriteSettings(ALARM_SOUND_REQUEST_CODE, selectedIndex);
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 3:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        String msg = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null)
                            {
                                // The text is wrapped in the listening_to string, and an empty
                                // result falls back to the app name.
                                msg = buildNowPlayingText(audioItem);
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 5:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the lookup for pendingTrackItem.
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                // Download with autoplay: directly through a bound cache service, or through a
                // DOWNLOAD intent whose AUTOPLAY extra lets the cache receiver play the row once
                // the file is there.
                case Menu.FIRST + 10:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            } else
                            {
                                Intent serviceIntent = new Intent("com.elvenix.MaherZain.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as the autoplay download, but without starting playback afterwards.
                case Menu.FIRST + 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            } else
                            {
                                Intent serviceIntent = new Intent("com.elvenix.MaherZain.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.elvenix.MaherZain.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case Menu.FIRST + 12:
                    if (playlist != null)
                        if (cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }
                    handled = true;
                    break;

                case Menu.FIRST + 13:
                    playTrack(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case Menu.FIRST + 14:
                    playTrack(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause acts only when this row is the service's current track of this playlist.
                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistIsService && playlist.isCurrentIndex(selectedIndex))
                        {
                            audioService.pendingStartIndex = 0;
                            audioService.setAutoStart(false);
                            String action = audioService.getPauseAction();
                            Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;

                // Stop follows the same rule as pause.
                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistIsService && playlist.isCurrentIndex(selectedIndex))
                        {
                            audioService.pendingStartIndex = 0;
                            audioService.setAutoStart(false);
                            String action = audioService.getStopAction();
                            Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;

                // Reset seeks the current service track to 0 and sets the row's cache priority to
                // 0; other rows get only the priority reset, and only with a bound cache service.
                // Rows are redrawn when anything was reset.
                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean doReset = false;
                        boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());

                        if (playlistIsService && playlist.isCurrentIndex(selectedIndex))
                        {
                            audioService.pendingStartIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getUri(selectedIndex), 0);
                            doReset = true;
                        } else if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(selectedIndex), 0);
                            doReset = true;
                        }

                        if (doReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 18:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else
                            {
                                Intent serviceIntent = new Intent("com.elvenix.MaherZain.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elvenix.MaherZain.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Unknown groups go to the parent class.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons and the list, restores saved
     * state, then either waits for a running manager job or loads or builds the playlist. Finally
     * it sets the volume stream, ads, display rotation and default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean needsUpdate = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio281067_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its layout.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the Play button
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Set up the Pause button
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set up the Previous button
        ImageButton btnPrev = findViewById(R.id.prev);
        if (btnPrev != null) btnPrev.setOnClickListener(this);

        // Set up the Next button
        ImageButton btnNext = findViewById(R.id.next);
        if (btnNext != null) btnNext.setOnClickListener(this);

        // Set up an indicator for shuffle mode
        ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) btnShuffle.setOnClickListener(this);

        // Set up an indicator for repeat mode
        ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) btnRepeat.setOnClickListener(this);

        // The recycler must exist in audio_main; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        // Check if this is being re-launched
        if (savedInstanceState != null)
        {
            // Keys match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a lookup was under way when the activity was destroyed.
            if (pendingTrackItem != null)
                needsUpdate = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaybackStart = false;

        // While the manager is loading or expanding its broadcast will supply the playlist, so
        // nothing is started here.
        if (!Audio281067_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decide if we should load the playlist from permanent storage or
            // create a new playlist based on the resource files
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio281067_track_types, R.array.Audio281067_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                long maxPeriod = 0;
                // A forced check once a day: 24*60*60*1000 = 86,400,000 ms; an info dialog showing
                // or a pending lookup passes 0 instead.
                if (!showingTrackInfo && !needsUpdate)
                {
                    // Force an update check at least once a day
                    maxPeriod = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxPeriod);
            } else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio281067/playlist_766743_532887_281067";
                builder = builder.addTracks(this, R.array.Audio281067_track_files,
                        R.array.Audio281067_track_titles, R.array.Audio281067_track_descriptions,
                        R.array.Audio281067_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else
        {
            // Fresh starts recompute the flags; recreated ones keep their restored values.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio281067_track_types, R.array.Audio281067_track_files);
            if (Audio281067_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Hardware volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.setup(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        // -1 selects theme colours until onToolbarSwatchReady supplies real ones.
        applyColors(-1);
    }

    /**
     * Creates the info and progress dialogs; the system keeps created dialogs and calls
     * onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, which onPrepareDialog
                // fills.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets the item.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

    /**
     * Inflates the options menu of this activity and lets the parent
     * activity add its own items.
     *
     * @param menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshMenu();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent adds its own items through this overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the Action Bar menu items of this activity and
     * forwards any other selection to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // Determine which menu item the user selected
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Shuffle items leave result false, so the parent class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
            }
            break;

            // Saves the scroll position, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
            {
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
            }
            break;

            // With a prepared player the share text is its now-playing text plus any web URI;
            // otherwise it is built from the playlist's current item. An empty text falls back to
            // the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        if (trackItem.hasWebUri())
                        {
                            if (msg.length() > 0)
                                msg += " ";
                            msg += trackItem.uri;
                        }
                    }
                } else
                {
                    int selectedIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (selectedIndex != -1)
                    {
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(i);
                result = true;
                break;
        }  // end switch

        return result ? result : super.onOptionsItemSelected(item);

    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog, showing each section only when its text is non-empty. For the
     * progress dialog it starts the lookup matching the item: stream info for live streams, asset
     * info for packaged files, remote info for others.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll is applied after the text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // A live stream whose URI equals the stored value gets an empty result straight
                // away instead of a lookup.
                if (item.type.isLiveStream())
                {
                    if (isNewErrorHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        ItemResultCallback callback = new Audio281067_PlaylistCallbackHandler(this, item);

                        ShoutcastInfoTask newInfoTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = newInfoTask;
                        newInfoTask.execute(new String[]{item.uri});
                    } else
                    {
                        ItemResult result = ItemResult.empty();
                        showTrackInfo(item, result);
                    }
                } else
                {
                    pendingTrackItem = item;

                    TrackInfoListener callback = new Audio281067_TrackInfoLoadedListener(this, item);

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask newInfoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = newInfoTask;
                        try
                        {
                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; an empty folder keeps the uri alone.
                            String src = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path))
                                src = path + "/" + src;
                            AssetFileDescriptor afd = getAssets().openFd(src);
                            newInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        ItemResult result = ItemResult.empty();
                                        showTrackInfo(item, result);
                                    }
                                });
                        }
                    } else
                    {
                        RemoteTrackInfoTask newInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = newInfoTask;
                        newInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unknown
     * shuffle mode checks the on entry and an unknown repeat mode the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int resId;
        MenuItem item;
        SubMenu subMenu;

        // Set the shuffle mode for the menu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode)
                {
                    case SEQUENTIAL:
                        resId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        resId = R.id.shuffle_mode_on;
                        break;

                    default:
                        resId = R.id.shuffle_mode_on;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode for the menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission sets the sound for the stored row; a denial does nothing. The
     * pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case NOTIFICATION_SOUND_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity
     * is restarted.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // EXPANDED playlists are re-expanded from resources, SAVED ones reloaded with a
            // one-day maximum age; other states trigger nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio281067_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxPeriod = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxPeriod);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info state, the refresh flags and the title; the dialog's scroll offset is
     * read from its live view only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Shows refresh progress by expanding the item's action view; before the menu exists the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Collapses the progress view if present and clears any remembered request.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and, when this playlist is the service's, enables it and loads
     * duration, position, total time and title from a prepared player, starting progress updates
     * while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekMsec = audioService.getCurrentPosition();
                    if (seekMsec != -1)
                    {
                        seekBar.setProgress(seekMsec);
                        setCurrentTimeText(TimeFormatter.format(seekMsec));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 means the duration is unknown, shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // time text follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean showPause = isPlaylistPlaying() && audioService.isPlaying();
                updatePlayPauseVisibility(showPause);

            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylistFile()
    {
        String filename = BASE_NAME + "_playlist.json";

        Intent serviceIntent = new Intent("com.elvenix.MaherZain.Audio281067.PlaylistManager.action.SAVE", null, this, Audio281067_PlaylistManager.class);
        serviceIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
        Audio281067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Does nothing and does not call the parent.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
