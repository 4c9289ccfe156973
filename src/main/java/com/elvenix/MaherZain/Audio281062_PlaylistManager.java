/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. It keeps one
 * Playlist in a static field, which callers in the same process read through getCurrentPlaylist.
 * For each LOAD, EXPAND or SAVE intent, onHandleIntent records a PlaylistStatus through setStatus
 * in shared preferences and reports the outcome by broadcast. Other components read that stored
 * status through getStatus and the is-helpers. EXPAND builds a new playlist from four string-array
 * resources and may then call savePlaylist. CANCEL is acted on in onStartCommand on the main
 * thread: it marks the shared loader and builder as cancelled, and the worker checks this after
 * its current step returns.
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

public class Audio281062_PlaylistManager extends IntentService
{
    /**
     * The field is static, so its value outlives a single service instance within the process. A
     * successful LOAD or EXPAND sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL in onStartCommand and never cleared in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    
    public Audio281062_PlaylistManager() {
        super("Audio281062_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio281062_PlaylistManager.currentPlaylist;
    }
    
    /* Loads a playlist from a file.
     * filename: string
     *      the name of the file containing the list.
     * max_age_in_milli_secs:
     *      if positive, a file whose timestamp is older than this (or lies in the future)
     *      is reported as STALE and no playlist is returned.
     *      If max_age_in_milli_secs is zero or negative, the age of the file is irrelevant.
     *
     */
    private Playlist loadPlaylist(final String filename, final long max_age_in_milli_secs) {
        Playlist playlist = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward its age.
                final long now_in_milli_secs = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                // A cancelled load returns null without setting a status, which leaves it at
                // LOADING; onHandleIntent then reports CANCELLED_LOADING. Only a failed load sets
                // ERROR_LOADING here.
                if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) {
                    if (this.fileStore.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long age_in_milli_secs = now_in_milli_secs - this.fileStore.lastModified;
                // Example: with the LOAD default of one day (86400000 ms), a file modified two
                // days ago is STALE and null is returned. A negative age, meaning a future
                // timestamp, is also STALE.
                if (max_age_in_milli_secs > 0L && (age_in_milli_secs < 0L || age_in_milli_secs > max_age_in_milli_secs)) {
                    this.setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = this.fileStore.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException x) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x) {
                x.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the value that setStatus stored and returns UNKNOWN when the key is absent.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        boolean hasStatus = false;
        String name = null;
        final SharedPreferences preferences = context.getSharedPreferences("com.elvenix.MaherZain.Audio281062.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            hasStatus = preferences.contains("STATUS");
            if (hasStatus) {
                name = status.name();
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", name));
            }
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist list) {
        Audio281062_PlaylistManager.currentPlaylist = list;
    }
    
    /* Saves a playlist to file.
     * list: Playlist
     *      the playlist to save.
     * filename: string
     *      the name of the file to save the list to.
     *
     */
    private void savePlaylist(final Playlist list, final String filename) {
        // If the list is null or the filename is null or empty, nothing is written and the method
        // ends in ERROR_SAVING with an error broadcast. An IOException during the save leads to
        // the same result.
        boolean saved = false;
        if (list != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileStore = new Playlist.PlaylistLoader(list);
            if (this.fileStore == null) {
                return;
            }
            try {
                this.fileStore.save(this, filename);
                saved = true;
                this.setStatus(PlaylistStatus.SAVED);
            }
            catch (IOException x) {
                x.printStackTrace();
            }
        }
        // On success the status is already SAVED, and the broadcast carries the filename.
        if (saved) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /* Keeps the status in a field and also stores it in shared preferences so that
     * it can be read after the service has stopped.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences("com.elvenix.MaherZain.Audio281062.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is the current field value, so callers must call setStatus first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    
    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can query it
     * without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A load or save in progress is marked CANCELLED, except when the status is SAVING, so a
        // save that has begun is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isLoading() || this.fileStore.isSaving())) {
            this.fileStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time and in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME");
                // If the intent gives no maximum age, it defaults to one day.
                final long max_age_millisecs = intent.getLongExtra("com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist list = this.loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked only after loadPlaylist returns, since CANCEL sets these
                // flags from the main thread while the load is running.
                if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (list != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist is published before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new list.
                    Audio281062_PlaylistManager.currentPlaylist = list;
                    broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                }
                else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio281062_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String original_id = playlist.id;
                // A missing extra gives 0, and each id is passed to getStringArray, so every one
                // must name a string-array resource.
                final int filesResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trTypesId = intent.getIntExtra("com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME");
                // A null filename also passes the emptiness test; savePlaylist then refuses it and
                // reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else {
                    if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The builder takes the current playlist's id and title and its
                            // author, description, version and creation fields. It then adds
                            // tracks from the four arrays read by resource id.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] tracks = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trTypes = res.getStringArray(trTypesId);
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                this.expander.created = playlist.created;
                                final Playlist.PlaylistBuilder expander = this.expander.addTracks(tracks, titles, descriptions, trTypes);
                                expanded = expander.build();
                            }
                        }
                    }
                }
                // A cancel that arrives during the build is checked after build returns, and the
                // error broadcast carries the id of the playlist that was being expanded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, original_id);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elvenix.MaherZain.Audio281062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before PLAYLIST_EXPANDED is
                    // sent, and any save that follows uses this new list.
                    Audio281062_PlaylistManager.currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.sendBroadcast(broadcastIntent);
                    if (saveAfter) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, original_id);
                }
            }
            else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.SAVE".equals(action)) {
                // The current static playlist is saved; if there is none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio281062_PlaylistManager.currentPlaylist, intent.getStringExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancellation work is done in onStartCommand, so a queued CANCEL intent does
                // nothing more here.
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int start_id) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elvenix.MaherZain.Audio281062.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileStore != null) {
                    this.fileStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, start_id);
    }
}
