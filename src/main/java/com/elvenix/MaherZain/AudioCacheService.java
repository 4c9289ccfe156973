/*
 * Keeps a map of remote audio URIs to local files and tells the rest of the app about changes
 * through broadcasts. It implements CacheLoader by forwarding each call to the map it holds.
 * Clients send requests as start intents or through the binder. Downloading, saving and loading
 * are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their results
 * come back as broadcasts to three inner receivers, which are registered in onCreate and removed
 * in onDestroy. The filename fields control cache switching: selectCache saves the loaded cache
 * first, and the new file is loaded only after the saver reports SAVED, CANCELLED or ERROR.
 */
package com.elvenix.MaherZain;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoader method below checks whether cache is null, because onDestroy sets it to null.
 * In that case the method returns a neutral default instead of forwarding.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Handles results from the cache loader service. A result is accepted only when its filename
     * matches loadingFileName, so a result for an earlier load that was replaced is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.MaherZain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // A LOADED result with any other filename is dropped, and loadedFileName keeps
                    // its previous value.
                    if (filename.equals(loadingFileName)) {
                        loadedFileName = filename;
                        // The map sent back in the broadcast replaces the whole current map. The
                        // old map's contents and listener are no longer used.
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.elvenix.MaherZain.extra.AUDIO_CACHE");
                        // This clears the pending switch if it pointed at the file just loaded, so
                        // the saver receiver will not start the same load again later.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The new map gets the same listener that onCreate installs. Without it,
                        // status changes in the loaded cache would be neither broadcast nor
                        // forwarded.
                        cache.setListener(new CacheListener() {
                            @Override
                            public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
                                broadcastStatus(fromUri, state);
                                if (listener != null) {
                                    listener.onStatusChanged(fromUri, state);
                                }
                            }
                        });
                        // Listeners hear about the load before loading state is cleared. The new
                        // map is already in place at that point.
                        broadcastLoaded(filename);
                        loading = false;
                        loadingFileName = "";
                    }
                }
            } else if ("com.elvenix.MaherZain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When loading is cancelled, loadedFileName and the current map stay as they were.
                // Only the request in flight is dropped, so a later loadCache for the same name is
                // not skipped as a duplicate.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.elvenix.MaherZain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed load is treated like a cancel. The difference is that listeners get an
                // ERROR broadcast with an empty file extra.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the cache saver service. Success, cancel and error all end the save the
     * same way: clear the saving state, then start any load that selectCache left pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.MaherZain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a filename other than savingFileName are ignored. This covers a save
                // that was replaced by a later saveCache call with a different name.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    // For example, with "a" loaded, selectCache("b") sets pending to "b" and saves
                    // "a". When SAVED arrives for "a", loadCache("b") starts and the pending name
                    // is cleared.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elvenix.MaherZain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elvenix.MaherZain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Even when the save fails, the pending load still runs. A failed save does not
                // block switching to another cache file.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Copies the downloader service's progress into the map. URIs the map does not contain are
     * ignored, and so are intents whose URI is empty.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvenix.MaherZain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO);
                        // The item is marked DOWNLOADING only when this broadcast arrives. Until
                        // then download() has left it as QUEUED.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.elvenix.MaherZain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO);
                        // The downloaded flag is set together with the DOWNLOADED status. The
                        // autoplay value from the original download() request is passed on so
                        // listeners of BROADCAST_DOWNLOADED receive it.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.elvenix.MaherZain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM);
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download only changes the item's status. This receiver sends no
                    // separate service broadcast for it.
                    if (cache.containsItem(fromUri))
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.elvenix.MaherZain.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With no message, this falls back to broadcastError(), which leaves the
                        // file extra empty. Listeners therefore cannot tell which URI failed.
                        if (errMessage != null && errMessage.length() > 0) {
                            // the error message is passed on in the file extra
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILE, errMessage);
                            AudioCacheService.this.sendBroadcast(broadcastIntent);
                        } else
                            broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Actions that onStartCommand accepts. START and SET_ITEM do nothing there beyond starting the
     * service.
     */
    public static final String ACTION_START = "com.elvenix.MaherZain.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.elvenix.MaherZain.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.elvenix.MaherZain.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.elvenix.MaherZain.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.elvenix.MaherZain.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.elvenix.MaherZain.AudioCache.action.SET_ITEM";
    /**
     * Broadcasts this service sends. Each one carries CATEGORY_DEFAULT, so a receiving filter must
     * list that category or the broadcast will not match.
     */
    public static final String BROADCAST_ERROR = "com.elvenix.MaherZain.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.elvenix.MaherZain.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.elvenix.MaherZain.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.elvenix.MaherZain.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.elvenix.MaherZain.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.elvenix.MaherZain.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.elvenix.MaherZain.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.elvenix.MaherZain.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.elvenix.MaherZain.AudioCache.broadcast.SAVED";
    /**
     * EXTRA_FILE is used differently by different broadcasts. Status changes put the URI in it,
     * and one error path puts the error message in it.
     */
    public static final String EXTRA_FROM = "com.elvenix.MaherZain.extra.FROM_URI";
    public static final String EXTRA_TO = "com.elvenix.MaherZain.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.elvenix.MaherZain.extra.FILE";
    public static final String EXTRA_STATUS = "com.elvenix.MaherZain.extra.STATUS";
    public static final String EXTRA_AUTOPLAY = "com.elvenix.MaherZain.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.elvenix.MaherZain.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.elvenix.MaherZain.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.elvenix.MaherZain.extra.ERROR_MESSAGE";

    /**
     * Only one external listener is kept. It is called after each status change has been
     * broadcast.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * This starts as a fresh map. A loaded cache replaces it, and onDestroy sets it to null, after
     * which every delegating method returns its default.
     */
    private CacheLoader cache = new AudioCacheMap();
    private boolean saving;
    /**
     * Holds the name of the save in flight, or "" when idle. saveCache skips a second request for
     * the same name while this is set.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Holds the name of the load in flight, or "" when idle. Loader results for any other name are
     * ignored.
     */
    private String loadingFileName;
    /**
     * The file the current map came from. onDestroy saves back to it, and it stays "" until a
     * LOADED result is accepted.
     */
    private String loadedFileName = "";
    /**
     * A cache file waiting to be loaded once the current save finishes. Several code paths clear
     * it so the same load is not started twice.
     */
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    /** The broadcasts that change what a screen's rows show or play. */
    static IntentFilter changeFilter() {
        IntentFilter filter = new IntentFilter(BROADCAST_STATUS_CHANGE);
        filter.addAction(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_DELETED);
        filter.addAction(BROADCAST_LOADED);
        // The category has to be added here because every broadcast from this service carries
        // CATEGORY_DEFAULT. Without it, a filter would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * All these getters return a default when cache is null: false, NONE, "", or
     * CacheItem.empty().
     */
    @Override
    public final boolean containsItem(String fromUri) {
        if (cache != null)
            return cache.containsItem(fromUri);
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getSourceName(String fromUri) {
        if (cache != null)
            return cache.getSourceName(fromUri);
        return "";
    }

    @Override
    public final String generateFilePath(String fromUri) {
        if (cache != null)
            return cache.generateFilePath(fromUri);
        return "";
    }

    @Override
    public final String getCachePath() {
        if (cache != null)
            return cache.getCachePath();
        return "";
    }

    /**
     * Setting a new listener replaces the old one. Passing null stops forwarding, but the
     * broadcasts still go out.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(String fromUri, int priority) {
        if (cache != null)
            cache.setPriority(fromUri, priority);
    }

    @Override
    public final void setItemStatusWithPriority(String fromUri, int priority, CacheItem.CacheState status) {
        if (cache != null)
            cache.setItemStatusWithPriority(fromUri, priority, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null)
            cache.setFilePath(fromUri, filePath);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null)
            return cache.getCacheItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public void onCreate() {
        // The cache directory is set before the map is used. It sits under the app's private files
        // directory, in a folder named audio_cache.
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache").getPath());
        // A null map or the EMPTY map is replaced with a new one, so the delegating methods have a
        // real map to work with.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change in the map is broadcast first and then passed to the external
        // listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered only once per instance, guarded by a null check. onDestroy
        // unregisters each one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.MaherZain.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvenix.MaherZain.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvenix.MaherZain.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvenix.MaherZain.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.MaherZain.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvenix.MaherZain.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvenix.MaherZain.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, filter);
                // Saving and loading state start out idle, so the first saveCache or loadCache
                // call is not mistaken for a duplicate.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.MaherZain.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvenix.MaherZain.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvenix.MaherZain.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 and later, receivers are registered as not exported, so broadcasts from other
     * apps do not reach them. Older versions use the plain registration call.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Routes each start intent to the matching method. Returning START_NOT_STICKY means the system
     * will not recreate the service after killing it until another start intent is sent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing or empty, the save and load actions both use the same
            // default file name.
            if (filename == null || filename.length() == 0)
                filename = "com.elvenix.MaherZain_cache.dat";
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = "com.elvenix.MaherZain_cache.dat";
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder gives bound clients this service instance, so they can call its public
        // methods such as selectCache and cancelDownload directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called when clients bind again, instead of onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is set to null, so no result broadcast can
        // reach the map after that point.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here lets the save below go ahead even if a save of the same
            // file was already in flight. saveCache would otherwise skip it as a duplicate.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // If no cache was ever loaded, loadedFileName is "" and saveCache returns without doing
        // anything.
        saveCache(loadedFileName);
        // The listener is removed so the map no longer calls back into the destroyed service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Request download an URI
     *
     * @param fromUri   URI to download from
     * @param overwrite If set to true the check for an already cached file is skipped
     * @param autoplay  Passed on with the download request and the resulting broadcasts
     * @return true if the file is already cached or the download was started
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false when there is no map or no URI, and starts nothing.
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (!overwrite) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                // The map may say the item is cached while the file is gone from disk. In that
                // case this check fails and the code falls through to a fresh download.
                if ((new File(filePath)).exists()) {
                    // If the file is already on disk, no download starts. The item is set to READY
                    // and ALREADY_IN_CACHE is broadcast with the local path and the caller's
                    // autoplay flag.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO, filePath);
                    broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
        }
        // The preference is checked only after the cache lookup. Files already cached are still
        // served when caching is turned off, but new downloads are refused.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        // The item is marked QUEUED, the directory is created, and a target path is generated and
        // stored, all before the downloader starts. That way the path sent in EXTRA_TO is the one
        // the map records.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        (new File(cache.getCachePath())).mkdirs();
        String toPath = cache.generateFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM, fromUri);
        intent.putExtra(EXTRA_TO, cache.getFilePath(fromUri));
        intent.putExtra("com.elvenix.MaherZain.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> arr = new ArrayList<String>();
        // The download request lists text/html as an unacceptable MIME type.
        arr.add("text/html");
        intent.putStringArrayListExtra("com.elvenix.MaherZain.extra.UNACCEPTABLE_MIME_TYPES", arr);
        startService(intent);
        return true;
    }

    /**
     * Sends an error broadcast with an empty file extra. Listeners cannot tell from it which file
     * or URI failed.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as the enum's name() string, and the URI goes in EXTRA_FILE.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String localPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM, fromUri);
        broadcastIntent.putExtra(EXTRA_TO, localPath);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String localPath, boolean autoplay) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM, fromUri);
        broadcastIntent.putExtra(EXTRA_TO, localPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * This error broadcast puts the message in EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE. The
     * downloader error path instead puts the message in EXTRA_FILE, so receivers must handle both
     * layouts.
     */
    void broadcastError(String fromUri, String errMessage) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * Called only by the loader and saver receivers. The value put in EXTRA_FILENAME is therefore
     * a cache file name, not a URI.
     */
    final void broadcastCancelled(String fromUri) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fromUri);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        AudioCacheService.this.sendBroadcast(broadcastIntent);

    }

    void broadcastLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * Request delete of an already downloaded URI
     *
     * @param fromUri URI to delete file from
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false in three cases: the input is missing, caching is turned off, or the URI is
        // not cached. In all three nothing changes.
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        if (!cache.isCached(fromUri)) {
            return false;
        }
        final String filePath = cache.getFilePath(fromUri);
        // When no path is recorded there is nothing to delete. The method returns true and leaves
        // the item's state unchanged.
        if (filePath == null || filePath.length() == 0) {
            return true;
        }

        // An existing file is deleted asynchronously, and the result arrives in the callback. If
        // the file is already gone, the state is reset right away and no DELETED broadcast is
        // sent.
        if ((new File(filePath)).exists()) {
            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result == true) {
                        // Through the service's own setters, which do nothing once onDestroy
                        // has nulled cache.
                        AudioCacheService.this.setDownloaded(fromUri, false);
                        AudioCacheService.this.setStatus(fromUri, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                    } else {
                        // On failure, the message is built from a string resource with the file
                        // path filled in, then sent through the URI-specific error broadcast.
                        final String errMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                        AudioCacheService.this.broadcastError(fromUri, errMessage);
                    }
                }
            });
            fileDeleter.execute(filePath);
        } else {
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }
        // Returning true here means deletion was started or the state was reset. It does not mean
        // the file was actually deleted.
        return true;
    }

    void broadcastDeleted(String fromUri, String localPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM, fromUri);
        broadcastIntent.putExtra(EXTRA_TO, localPath);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * Request cancellation of an URI being downloaded,
     * If the URI is not being downloaded this method has no effect.
     *
     * @param fromUri URI to stop downloading
     */
    public final void cancelDownload(final String fromUri) {
        // A cancel request goes to the downloader only when the item's status is DOWNLOADING. A
        // QUEUED or idle item is left alone. The resulting CANCELLED broadcast comes back through
        // FileDownloaderReceiver.
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return;
        }
        final CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent stop_download = new Intent("com.elvenix.MaherZain.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            stop_download.putExtra(EXTRA_FROM, fromUri);
            startService(stop_download);
        }
    }

    /**
     * An empty filename makes this a no-op. Otherwise the map is cast to AudioCacheMap and sent in
     * the intent to the saver service.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() == 0)
            return;
        // A save is skipped only when the same file is already being saved. A request for a
        // different name takes over savingFileName, so results for the earlier name are then
        // ignored.
        if (cache != null && !filename.equals(savingFileName)) {
            Intent save_cache = new Intent(this, AudioCacheSaver.class);
            save_cache.putExtra("com.elvenix.MaherZain.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            save_cache.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFileName = filename;
            startService(save_cache);
        }
    }

    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0)
            return;
        // A load is skipped when the same file is already loading. loadedFileName changes only
        // when the LOADED result arrives, not here.
        if (cache != null && !filename.equals(loadingFileName)) {
            // Load cache
            Intent load_cache = new Intent(this, AudioCacheLoader.class);
            load_cache.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFileName = filename;
            startService(load_cache);
            // Clearing a matching pending name stops the saver receiver from starting this load a
            // second time.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the service to another cache file. For example: with nothing loaded, "a" loads
     * directly. With "a" loaded, selecting "b" saves "a" first and loads "b" after the saver
     * reports back. Selecting "a" again clears any pending switch.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(loadedFileName)) {
            pendingFileName = filename;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }
}
