/*
 * Loads, expands and saves one playlist that is shared across the process, doing the work on the
 * service's worker thread and reporting each outcome by broadcast. Loading reads a named file
 * through PlaylistLoader, checks its age, and on success publishes it as the current playlist.
 * Expanding builds a new playlist from the current one plus four string-array resources through
 * PlaylistBuilder, and can then save it. Saving writes the current playlist to a file. Progress is
 * recorded as a PlaylistStatus in a field and in a private shared preference, which the static
 * query methods read back.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.elvenix.MaherZain.Playlist.PlaylistBuilder;
import com.elvenix.MaherZain.Playlist.PlaylistLoader;
import com.elvenix.MaherZain.Playlist.PlaylistLoader.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, while cancel requests
 * arrive through onStartCommand on the main thread, so state that both sides touch is held in
 * volatile fields.
 */
public class Audio281068_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent acts on; a CANCEL intent is still queued there but does nothing,
     * because its work happens in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.elvenix.MaherZain.Audio281068.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
     * current status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.elvenix.MaherZain.Audio281068.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for requests and broadcasts; the four RES_ID extras must name string-array
     * resources, and they default to 0 when absent.
     */
    public static final String EXTRA_FILENAME = "com.elvenix.MaherZain.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.elvenix.MaherZain.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key under which setStatus stores the PlaylistStatus name.
     */
    private static final String PREFERENCES_FILENAME = "com.elvenix.MaherZain.Audio281068.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so a playlist loaded or expanded by one service instance stays visible to later
     * instances and to other classes in the package; it is replaced only through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel intent on the main thread and read on the worker thread; once true it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader and builder of the job in progress so that onStartCommand and onDestroy can
     * reach them from the main thread; each new load or save replaces playlistFile.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; the broadcast helpers put it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio281068_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio281068_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored value persists in the preference
     * file, so it reflects the last recorded state rather than necessarily current work.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;

        // Status is read from the preference so other components can query it without reaching
        // the service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
            // Only names written by setStatus are stored, so valueOf receives a valid constant
            // name.
            lastStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return lastStatus;
    }

    /**
     * True while a load or an expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = getStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = getStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation must happen here, not in onHandleIntent, because the worker thread is busy
        // with the job being cancelled and would reach the queued cancel only afterwards.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                // Marks the loader cancelled by setting its state directly, while the builder is
                // stopped through its cancel method.
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The superclass call queues the intent for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so that the file write is not abandoned; loads are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long msMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails immediately with ERROR_LOADING and no loader
                // is created.
                if ((sFilename != null) && !"".equals(sFilename)) {
                    Playlist playlist = loadPlaylist(sFilename, msMaxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // we have a playlist, so broadcast it
                            broadcastPlaylistLoaded(playlist, sFilename);
                        } else {
                            // Here the status already set by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, tells receivers why nothing was loaded.
                            broadcastPlaylistNotLoaded(sFilename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field of the same name; it is a snapshot taken
                // before expansion starts.
                Playlist currentPlaylist = Audio281068_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a missing filename with the save flag set gives save true, and
                    // savePlaylist then reports ERROR_SAVING; an empty filename gives false and no
                    // save.
                    final boolean save = (!"".equals(sFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the current playlist's id and title, and
                                // its description, author, image and category are copied below, so
                                // only the tracks come from the resources.
                                playlistExpander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.image = currentPlaylist.image;
                                    playlistExpander.category = currentPlaylist.category;
                                    // Each array supplies one field per track, and build produces
                                    // a new playlist; the current playlist object itself is not
                                    // changed.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before any building started, so the playlist id is still
                        // reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // A builder cancelled during addTracks or build means the result cannot be
                    // used, so the outcome is CANCELLED_EXPANDING whether or not build returned a
                    // playlist.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                // we have an expanded playlist, so broadcast it
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }

                            // The save runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                // save the expanded playlist
                                savePlaylist(expandedPlaylist, sFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the static field, which is the last playlist loaded or expanded; if it is
                // null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, sFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh; in every other
     * case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String sFilename, long msMaxAge) {
        Playlist playlist = null;
        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before loading, so the file's age is measured from
                // when the request started.
                final long msNow = System.currentTimeMillis();
                playlistFile.load(this, sFilename);
                // If the loader was cancelled without failing, the status stays LOADING here and
                // onHandleIntent turns it into CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With msMaxAge 86400000 and lastModified 90000000 ms ago, the age exceeds the
                    // limit and the file is stale; a lastModified in the future gives a negative
                    // age and also counts as stale.
                    boolean isStale = ((msMaxAge > 0) && (((msNow - playlistFile.lastModified) < 0) || ((msNow - playlistFile.lastModified) > msMaxAge)));
                    if (!isStale) {
                        playlist = playlistFile.read(this);
                        // FRESH is recorded after read returns, whether or not read produced a
                        // playlist.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // the playlist file is stale, let's tell the listeners to deal with that
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exFileNotFound) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exIO) {
                exIO.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or an empty or null filename before touching any file, and routes
     * that case and any IOException to the same error path.
     */
    private void savePlaylist(Playlist playlist, String sFilename) {
        boolean saveFailed = ((playlist == null) || (sFilename == null) || "".equals(sFilename));
        if (!saveFailed) {
            setStatus(PlaylistStatus.SAVING);

            // A new loader wraps the playlist to be written; it replaces the reference to any
            // earlier loader, so cancel requests now reach this save.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, sFilename);
                    setStatus(PlaylistStatus.SAVED);

                    // send a broadcast to notify listeners that the playlist was saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, sFilename);
                    // The broadcast carries only the filename; receivers read the playlist through
                    // getCurrentPlaylist.
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveFailed = true;
                }
            }
        }

        if (saveFailed) {
            // The status is set before broadcastError runs, because broadcastError copies the
            // status field into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sFilename, null);
        }
    }

    /**
     * Stores the status in a shared preference so other components can query it,
     * using commit() so the value is written synchronously.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that a broadcast sent afterwards on this thread reports
        // the new status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFERENCE_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports whatever status was set last, so callers set the failure status first; a null
     * filename or id is simply left out of the intent.
     */
    private void broadcastError(String sFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (sFilename != null) {
            intent.putExtra(EXTRA_FILENAME, sFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Only reached from a load that was neither cancelled nor successful, so the status names the
     * cause.
     */
    private void broadcastPlaylistNotLoaded(String sFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (sFilename != null) {
            intent.putExtra(EXTRA_FILENAME, sFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String sFilename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published through the static field before the broadcast is sent, so
            // a receiver calling getCurrentPlaylist sees it; the intent itself carries only the
            // filename.
            Audio281068_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio281068_PlaylistManager.EXTRA_FILENAME, sFilename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes the shared current playlist before
            // receivers are told, and only its id travels in the intent.
            Audio281068_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio281068_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }
}
