/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it, handling one queued intent at a time on its worker thread.
 * Results reach other components as broadcasts. The loaded or expanded playlist is kept in a
 * static field that getCurrentPlaylist and setCurrentPlaylist share. Every status change goes
 * through setStatus, which stores it in a field and in private SharedPreferences, so the static
 * getStatus and is... checks can read progress without binding to the service. CANCEL is handled
 * in onStartCommand by setting flags that a running load or expansion checks afterward.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281067_PlaylistManager extends IntentService {
    /**
     * Static, so a playlist loaded or expanded by one intent is still there for the next EXPAND or
     * SAVE intent and for callers of getCurrentPlaylist, across service instances in the same
     * process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced by each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread to mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio281067_PlaylistManager() {
        super("Audio281067_PlaylistManager");
    }
    
    /**
     * Receivers read the current status name from the extra to tell which kind of failure
     * occurred. The filename and playlist id are added only when known; for example, an expansion
     * failure sends the id and no filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio281067_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Reads the status stored by setStatus, so it reflects the last transition stored by any
     * instance, or UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elvenix.MaherZain.Audio281067.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant, since valueOf
            // throws IllegalArgumentException for any other.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * open sets no status, so the caller's status stays; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String s, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStorage = new Playlist.PlaylistLoader();
        if (this.playlistStorage != null) {
            try {
                // The time is taken before load, so the age measures the file's modification time
                // against the moment the read started.
                final long now = System.currentTimeMillis();
                this.playlistStorage.load(this, s);
                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
                    // With the one-day default of 86,400,000 ms, a file modified 90,000,000 ms ago
                    // is STALE and null is returned, while one modified an hour ago is read. A
                    // modification time later than now gives a negative age, which is also treated
                    // as STALE.
                    final long age = now - this.playlistStorage.lastModified;
                    // A non-positive max age means the saved file never goes stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is read only after the freshness check passes, so a stale
                        // file is never parsed.
                        playlist = this.playlistStorage.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.playlistStorage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the caller
                // can tell an absent file from an unreadable one.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty name falls through to ERROR_SAVING with an error
     * broadcast carrying the name. A save that throws IOException ends the same way after printing
     * the trace. On success, SAVED is stored before PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written, and keeping it in the field lets
            // onDestroy and onStartCommand see that a save is in progress.
            this.playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            try {
                this.playlistStorage.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", s);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously before returning, so a status stored just before a broadcast
        // is already in the preferences when that broadcast is sent.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.elvenix.MaherZain.Audio281067.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio281067_PlaylistManager.currentPlaylist = playlist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers compare a single read of the stored status, so they reflect the last stored
     * transition, not whether a worker is running at that moment.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled so its caller treats it as cancelled. A save is
        // left running when the status is SAVING, so the file write can finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isLoading() || this.playlistStorage.isSaving())) {
            this.playlistStorage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        // An unfinished expansion is cancelled so onHandleIntent reports CANCELLED_EXPANDING
        // instead of publishing the expanded playlist.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file is touched, so isLoadingOrExpanding reports true
            // during the read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day.
            final long maxAgeMillis = intent.getLongExtra("com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // The load counts as cancelled if the service received CANCEL or the loader or
                // expander was marked cancelled. In that case CANCELLED_LOADING replaces whatever
                // status the load set, and any playlist that was read is dropped.
                if (!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so receivers
                            // can fetch it through getCurrentPlaylist.
                            Audio281067_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else {
                // A missing or empty filename ends as ERROR_LOADING, and the error broadcast
                // leaves out the filename extra when the name is null.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion builds a new playlist rather than changing the current one. A builder
            // copies the id, title, description, image, author and creation time, then adds tracks
            // from four parallel resource arrays.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio281067_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Each id extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must pass
                // all four ids.
                final int filesResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so this flag can be true with no
                // name. In that case savePlaylist stores ERROR_SAVING and broadcasts an error.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // The flag is checked before any resources are read, so a CANCEL received before
                // this point skips the expansion entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.image = currentPlaylist.image;
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.created = currentPlaylist.created;
                            expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
                // The builder can be cancelled from the main thread while addTracks runs. Checking
                // it after the build discards the result even when build returned a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.elvenix.MaherZain.Audio281067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast, and saving starts
                        // only after it. A receiver of PLAYLIST_EXPANDED may therefore see
                        // EXPANDED, SAVING or a final save status.
                        Audio281067_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving writes the expanded playlist directly, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor id. A LOAD must succeed, or setCurrentPlaylist must
                // be called, before EXPAND.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.elvenix.MaherZain.Audio281067.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes the static current playlist. If none has been loaded or set,
            // savePlaylist ends in ERROR_SAVING.
            this.savePlaylist(Audio281067_PlaylistManager.currentPlaylist, intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME"));
        }
        else {
            "com.elvenix.MaherZain.Audio281067.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier intent is still running on the worker thread instead of waiting
        // behind it.
        if (intent != null && "com.elvenix.MaherZain.Audio281067.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
