package com.mirenix.salimbahananjuz30;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 *     A service that handles management of the audio cache
 * </p>
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Receives FileDownloader progress and result broadcasts and applies them to the current cache
     * map, the pending set and the foreground notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            String message;
            long progress;
            long total;
            String displayName = "";
            boolean isCurrent = false;

            String sourceFilename = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.AUDIO_CACHE_FILENAME");
            // A download tagged with the active cache filename counts as belonging to this cache
            // even when the map has no record for the key yet. Any other download is handled here
            // only if the current map already holds the key.
            if ((sourceFilename != null) && sourceFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            if ("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.hasItem(key))) {
                    // Add the download to the cache
                    path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Update pending downloads set
                    addPendingDownload(key);

                    broadcastDownloading(key, path);
                }
            }
            if ("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        // Mark the file as found
                        cacheMap.setAvailable(key, true);
                        // Mark the cache item as downloaded
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // If autoplay has been requested, send the pending intent which it comes
                        // with
                        if (intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY",
                                false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) { /* ignore */ }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // isDownloading reads that set and would return false once the key is
                        // gone. The counter below would then never be decremented.
                        boolean wasDownloadingInCurrent = isCurrent || isDownloading(key);
                        // Remove it from the pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; // Conserve memory
                            }
                        }
                        // Broadcast the downloaded status
                        broadcastDownloaded(key, path);
                        // activeDownloads counts notifications shown by
                        // showForegroundNotification. When the last one finishes, the cache is
                        // saved if it changed and the service leaves the foreground. The clamp at
                        // zero keeps extra completion events from driving the count negative.
                        if (wasDownloadingInCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache filename is handed to
                    // AudioCacheUpdater so that cache's file can record it. The source filename,
                    // key and path must all be non-empty. A key that is in the current map but
                    // came from another cache is updated both here and by the updater.
                    if (!isCurrent) {
                        // If this was *not* for the current set, then it's destined for an
                        // entirely different audio cache, so hand it over to the audio cache
                        // updater
                        path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        if ((sourceFilename != null) && !sourceFilename.isEmpty() &&
                                (key != null) && !key.isEmpty() &&
                                (path!= null) && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mirenix.salimbahananjuz30.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, then the explicit values
                                // are written. On a key clash the later put wins.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mirenix.salimbahananjuz30.extra.AUDIO_CACHE_FILENAME", sourceFilename);
                            updaterIntent.putExtra("com.mirenix.salimbahananjuz30.extra.KEY", key);
                            updaterIntent.putExtra("com.mirenix.salimbahananjuz30.extra.PATH", path);
                            // Started as a foreground service, so on Android 8 and later the
                            // updater must enter the foreground promptly after it starts.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.hasItem(key))) {
                    progress = intent.getLongExtra("com.mirenix.salimbahananjuz30.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.mirenix.salimbahananjuz30.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);

                    // Display the name of the file being downloaded in the notification area
                    if (path != null) {
                        displayName = path;
                        // Keeps only the last path segment, trying '/' first and then '\\'. For
                        // example, "/data/audio/track01.mp3" shows as "track01.mp3". A path with
                        // neither separator is shown whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            displayName = path.substring(separator + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Reuses the foreground notification id, so the progress update replaces the
                    // ongoing notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.hasItem(key))) {
                    // The status is set to CANCELLED for any matching key. The pending set and
                    // counter change only for current-cache or pending downloads.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isDownloading(key)) {
                        boolean wasDownloadingInCurrent = isCurrent || isDownloading(key);
                        // Remove it from the pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; // Conserve memory
                            }
                        }

                        if (wasDownloadingInCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    // If an error message was sent, pass that on, else just send a general
                    // broadcast with a blank filename
                    message = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
                    // The custom message travels in INTENT_EXTRA_FILE, the same extra that
                    // broadcastErrorMessage uses for the file key. Receivers of BROADCAST_ERROR
                    // must not assume it is always a file.
                    if ((message != null) && (message.length() > 0)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(INTENT_EXTRA_FILE, message);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(key)) {
                        boolean wasDownloadingInCurrent = isCurrent || isDownloading(key);
                        // Remove it from the pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; // Conserve memory
                            }
                        }

                        if (wasDownloadingInCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that were handed over because they belonged
     * to a different cache filename.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;

            if ("com.mirenix.salimbahananjuz30.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Get any saved path first, so we can include it with the broadcasts, if necessary
                    path = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.PATH");

                    // Since this has come from a different source, we need to take care of
                    // autoplay here
                    if (intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY", false)) {
                        // If autoplay has been requested, send the pending intent which it comes
                        // with
                        PendingIntent pending = intent.getParcelableExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) { /* ignore */ }
                        }
                    }

                    // Only a key pending here affects the counter. A save for any other key just
                    // forwards the DOWNLOADED broadcast with the saved path.
                    if (isDownloading(key)) {
                        boolean wasDownloadingInCurrent = isDownloading(key);
                        // Remove it from the pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null; // Conserve memory
                            }
                        }

                        // Broadcast the downloaded status
                        broadcastDownloaded(key, path);
                        if (wasDownloadingInCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                    // Remove it from the pending downloads set
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null; // Conserve memory
                        }
                    }

                    // Reached only for a pending key, so each key releases at most one counted
                    // download.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                    // Remove it from the pending downloads set
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null; // Conserve memory
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Only the save named by savingFilename is acted on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Intent broadcast;
            String filename;

            if ("com.mirenix.salimbahananjuz30.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Confirmations for any filename other than the save in progress are ignored.
                // Recording the save's start time as lastSaveTime makes hasUnsavedChanges false
                // until the next status change, and true for a change made during the save.
                if ((filename != null) && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    // Forward the signal to whoever may be concerned
                    // This includes the UI
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // savingFilename is cleared before any queued load starts, so a later save of
                    // the same name is not skipped as a duplicate.
                    savingFilename = "";

                    // If there's a pending file, initiate loading of that
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        // A load queued behind the save runs only once the save has finished, was
                        // cancelled or failed.
                        loadCache(pendingFilename);
                        pendingFilename = ""; // Clear it out
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Forward the signal to whoever may be concerned
                    // This includes the UI
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // If there's a pending file, initiate loading of that
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = ""; // Clear it out
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Forward the signal to whoever may be concerned
                    // This includes the UI. But send a generic error
                    broadcastError();
                    savingFilename = "";

                    // If there's a pending file, initiate loading of that
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = ""; // Clear it out
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results, either for switching to a loaded cache or for merging a
     * loaded file into the current one and deleting it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete;

            String filename;

            if ("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                mergeAndDelete = intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.MERGE_AND_DELETE", false);
                if ((filename != null) && (filename.length() > 0)) {
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // A merge-and-delete load of the active filename itself is ignored, and no
                        // LOADED broadcast is sent for it.
                        if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap theCache = findCacheMap(filename);
                            if (theCache != null) {
                                // Activate the cache as the listener of first resort for updates
                                theCache.deleteListener = cacheListener;
                                theCache.statusListener = statusListener;
                                // Merge the items of the current cache map into this cache
                                if ((theCache != cacheMap) && (cacheMap != null)) {
                                    // Merge direction: records of the in-memory map are merged
                                    // into the freshly loaded one, which then replaces it.
                                    theCache.merge(cacheMap);
                                }
                                // Make this the new cache map, replacing the one we have now
                                cacheMap = theCache;
                                // Register the cache for the filename we were using
                                registerCacheMap(currentFilename, cacheMap);
                                // Delete the loaded file in the background
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is ignored. The not-found marker is
                                    // written whether or not the file is actually removed.
                                    new FileDeleteTask(result -> {
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Bumping the change time makes hasUnsavedChanges true, so the merged
                            // records get written under the current filename on the next save.
                            lastChangeTime = System.currentTimeMillis();
                            // Simply forward the signal to whoever may be concerned
                            // This includes the UI
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Only a load for the active filename is applied. The loaded map is
                        // expected to be registered under this name, and the in-memory records are
                        // merged into it, since downloads may have started while it was loading.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = ""; // Forget about pending now
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Forward the signal to whoever may be concerned
                        // This includes the UI
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load for another filename only registers its map.
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    // Simply forward the signal to whoever may be concerned
                    // This includes the UI
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                mergeAndDelete = intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete loads a missing file is only recorded, with no error sent
                // to the UI. markNotFound ignores a null or empty filename.
                if (mergeAndDelete) {
                    // Record file not found for this file
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // since this was not a delete request, add an error broadcast
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        // Simply forward the signal to whoever may be concerned
                        // This includes the UI. But send a generic error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                mergeAndDelete = intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    // since this was not a delete request, add an error broadcast
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        // Simply forward the signal to whoever may be concerned
                        // This includes the UI. But send a generic error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Used for every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    //region Static Declarations and Methods
    private static Map<String, AudioCacheMap> cacheMaps;

    // Broadcast Intent Actions
    final static String BROADCAST_SAVED = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.SAVED";
    final static String BROADCAST_CANCELLED = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_LOADED = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.LOADED";
    final static String BROADCAST_DOWNLOADING = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.DOWNLOADING";
    final static String BROADCAST_DOWNLOADED = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_DELETED = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.DELETED";
    final static String BROADCAST_ALREADY_IN_CACHE = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_STATUS_CHANGE = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.STATUS_CHANGE";

    public final static String BROADCAST_ERROR = "com.mirenix.salimbahananjuz30.AudioCache.broadcast.ERROR";

    // Required extras - all broadcasts, unless otherwise noted
    public final static String INTENT_EXTRA_FILENAME = "com.mirenix.salimbahananjuz30.extra.FILENAME";
    public final static String INTENT_EXTRA_ERROR_MESSAGE = "com.mirenix.salimbahananjuz30.extra.ERROR_MESSAGE";
    public final static String INTENT_EXTRA_FILE = "com.mirenix.salimbahananjuz30.extra.FILE";
    public final static String INTENT_EXTRA_STATUS = "com.mirenix.salimbahananjuz30.extra.STATUS";

    public final static String INTENT_EXTRA_FROM_URI = "com.mirenix.salimbahananjuz30.extra.FROM_URI";
    public final static String INTENT_EXTRA_TO_PATH = "com.mirenix.salimbahananjuz30.extra.TO_PATH";

    /**
     * <p>
     *     Registers a new cache map for the specified filename, or removes the registration if
     *     the map is null
     * </p>
     * @param filename the name of the file being registered
     * @param map the AudioCacheMap instance to use
     */
    public static void registerCacheMap(final String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored. ConcurrentHashMap rejects null keys and values, so
        // a null map removes the entry instead of being stored.
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            // The registry is static and shared with the saver, loader and updater services, which
            // look maps up by filename from their own threads.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * <p>
     *     Finds and returns an existing cache map for the specified filename
     * </p>
     * @param filename The filename to search for.
     * @return The cache map if found, or null otherwise.
     */
    public static AudioCacheMap findCacheMap(final String filename) {
        return (filename == null) || (filename.length() <= 0) || (cacheMaps == null) ?
                null :
                cacheMaps.get(filename);
    }
    //endregion

    private static final String NOTFOUND_KEY_PREFIX = "notfound_";
    LocalBroadcastManager broadcastManager;

    private AudioCacheMap.OnDeleteListener cacheListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    private AudioCache.StatusListener listener;

    /**
     * Field initialisers run in declaration order, so cacheListener must stay above this line or
     * the map is built with a null delete listener. statusListener is declared further down, so it
     * cannot be passed here and is attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            getDefaultCacheSize(),
            cacheListener);

    String currentFilename = "";
    private String pendingFilename = "";
    private String savingFilename;
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads; // Keys in the audio cache map being downloaded

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android 8 and later. The id "audio_cache" must match
        // the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel used by the download notification
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance and a secret lockscreen visibility keep download progress silent and
            // hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced with a live map so status changes can be recorded.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    cacheListener);
        }
        // Attached here because statusListener is declared after the cacheMap field initialiser.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mirenix.salimbahananjuz30.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mirenix.salimbahananjuz30.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset so no stale in-progress name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Reset so no stale in-progress name blocks the first load.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mirenix.salimbahananjuz30.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mirenix.salimbahananjuz30.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast arrives while the cache is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentCache runs below. Otherwise a save still marked as in
            // flight would make startCacheSaver skip this final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save first
        saveCurrentCache();
        if (cacheMap != null) {
            // The map may still be held in the static registry after this service is gone.
            // Detaching the listeners stops it from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true; // rebind supported
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.mirenix.salimbahananjuz30.AudioCache.action.START")) {
        } else if (action.equals("com.mirenix.salimbahananjuz30.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                // Save the current cache, if none is specified but one is active
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mirenix.salimbahananjuz30.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                // Load the current cache, if none is specified but one is active
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.mirenix.salimbahananjuz30.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mirenix.salimbahananjuz30.AudioCache.action.DOWNLOAD")) {
            downloadWithOptions(
                    intent.getStringExtra(INTENT_EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mirenix.salimbahananjuz30.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra(INTENT_EXTRA_FROM_URI));
        }
        // The service is not recreated with this intent if the system kills it.
        return Service.START_NOT_STICKY;
    }

    //region Save and Load Operations
    /**
     * <p>
     *     Returns the directory of the current cache map, or an empty string if there is none.
     * </p>
     * @return The cache directory
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    private static void markNotFound(Context context, final String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as "notfound_" plus the filename in the service's private preferences.
                // For example, "a.cache" gives "notfound_a.cache". apply writes in the background.
                String property = NOTFOUND_KEY_PREFIX.concat(filename);

                editor.putBoolean(property, true);

                editor.apply();
            }
        }
    }

    /**
     * <p>
     *     Starts the cache saver service to save the cache map under the specified filename.
     * </p>
     * @param filename The name of the cache map to save
     * @param cacheMap The cache map to save
     */
    private void startCacheSaver(final String filename, final AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMap == null)) {
            return;
        }
        // The cache saver service should not be invoked for an already-saving file
        if (filename.equals(savingFilename)) {
            // Only one save per filename may be in flight.
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver looks up the registered cache by the provided filename
        registerCacheMap(filename, cacheMap);
        saverIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, so on Android 8 and later the saver must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * <p>
     *     Saves the records tracked by the local cache map under the given filename, by
     *     submitting an intent to the cache saver service.
     * </p>
     * @param filename The name under which the cache is saved
     */
    final void saveCache(String filename) {
        startCacheSaver(filename, cacheMap);
    }

    /**
     * <p>
     *     Saves the cache if it has any unsaved changes.
     * </p>
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            // Create and start a saver
            startCacheSaver(currentFilename, cacheMap);
        }
    }

    private long lastChangeTime, lastSaveTime, saveStartTime;

    private boolean hasUnsavedChanges() {
        // Compares millisecond timestamps. For example, a change at 1000 and a confirmed save
        // started at 1200 give false, and a later change at 1300 gives true. Both start at 0, so a
        // new service reports no changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * <p>
     *     Starts the cache loader service to load the cache identified by the specified
     *     filename.
     * </p>
     * @param filename The name of the cache map to load
     */
    final void loadCache(final String filename) {
        // A second request for a filename already loading is dropped. loadingFilename is cleared
        // only by the loader receiver.
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        loadingFilename = filename;
        // Plain startService, unlike the saver, so the loader is not required to enter the
        // foreground.
        startService(loaderIntent);
        if (filename.equals(pendingFilename)) {
            // Once the load starts, a queued load for the same name is no longer needed.
            pendingFilename = ""; // Forget about pending
        }
    }

    /**
     * <p>
     *     Switches the current cache map to the one registered for the filename. If none is
     *     registered, a fresh cache map is registered for it and its loading is started.
     * </p>
     * @param filename The filename of the cache to switch to
     * @param mergeWithCurrent Set to true if the records of the currently-used cache map should
     *                         be merged into the registered cache map.
     */
    final void switchCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap theCache = findCacheMap(filename);
        // With no registered map, the current records are not carried over. A fresh map is
        // registered and loaded, and its LOADED broadcast calls back into switchCache, which then
        // finds it and merges.
        if (theCache == null) {
            // Re-initialise the current cache map with a fresh object
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    cacheListener);
            cacheMap.statusListener = statusListener;
            // Register the new instance
            registerCacheMap(filename, cacheMap);
            // Load the cache. This will later trigger a notification to the listener methods
            // when the cache is loaded.
            loadCache(filename);
        } else {
            // Activate the cache as the listener of first resort
            theCache.deleteListener = cacheListener;
            theCache.statusListener = statusListener;

            // Cause any items in the current cache map to be sent over, to support merging,
            // since some downloads may have been initiated while this cache was being loaded
            if (mergeWithCurrent && (cacheMap != null) && (theCache != cacheMap)) {
                theCache.merge(cacheMap);
            }
            cacheMap = theCache;
        }
        // Set last. LOADED broadcasts are only applied when their filename matches
        // currentFilename, and downloads are tagged with it.
        currentFilename = filename;
    }
    //endregion

    //region File Download Operations
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private void showForegroundNotification(Notification notification) {
        // Every call counts as one active download. Completion, cancellation and error broadcasts
        // decrement the count.
        activeDownloads++;
        // Show the notification
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // A single builder is reused, so content text and progress set by one update stay
            // until the next update changes them.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * <p>
     *     Provides a manual way to track a pending download entry.
     * </p>
     * @param key The audio cache key being tracked for download.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            // Created lazily and set back to null when it empties, so null means no downloads are
            // pending.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * <p>
     *     Provides an easy way to determine if a particular audio cache item is already being
     *     downloaded.
     * </p>
     * @param key The audio cache key being tracked for download.
     * @return True if the key is tracked as a pending download
     */
    final boolean isDownloading(final String key) {
        // Safe to call with a null key or before any download has started.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * <p>
     *     Downloads an item, without requesting that it be overwritten if it already exist in the
     *     downloads directory, or requesting autoplay of any kind.
     * </p>
     * @param key The download key (the URL pointing to the file to download)
     * @return True if the download command was dispatched, or the item is already available.
     */
    public final boolean downloadItem(final String key) {
        return downloadWithOptions(key, false, false, null);
    }

    /**
     * <p>
     *     Downloads an item. Optionally, overwrite any downloaded item.
     * </p>
     * @param key The download key (the URL pointing to the file to download)
     * @param overwrite Set to true to download the item even if it is already cached
     * @param autoplay Set to true if the downloaded file should be played at the end of the
     *                 download.
     * @param onDownloaded A PendingIntent to trigger once the download has been completed
     * @return True if the download command was dispatched, or the item is already available or
     * being downloaded. A returned value of true does not mean that the download was successful.
     */
    public final boolean downloadWithOptions(final String key, boolean overwrite, boolean autoplay, PendingIntent onDownloaded) {
        // Don't bother queuing more than one thread for same download
        if (isDownloading(key)) {
            // A key already pending returns before a notification is shown, so the active download
            // count is not raised twice for one key.
            return true;
        }

        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }

        // If the item already exists in the cache and overwriting is not specified, then send
        // back a notification informing the UI of this fact
        if (!overwrite && cacheMap.isCached(key)) {
            // An item marked cached still goes through a fresh download if its file no longer
            // exists on disk.
            String path = cacheMap.getPath(key);
            if (new File(path).exists()) {
                // The status is reset to READY so listeners see the item as usable without a
                // download.
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        if (!StorageUtils.isWritable()) {
            // If storage is not writable, then there's no point dispatching the download
            return false;
        }

        // Show the notification
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Mark the item as being queued for download
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        // Ensure the directory for the target file exists, and
        // remember the path of the item
        File file = new File(cacheMap.getDirectory());
        // The mkdirs result is not checked. An existing directory returns false there as well.
        file.mkdirs();
        String itemPath = cacheMap.generatePath(key);
        cacheMap.setPath(key, itemPath);

        // Dispatch an intent to start the download service for the specified key
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(INTENT_EXTRA_FROM_URI, key);
        // Reads back the path stored just above, so the downloader writes exactly where the map
        // expects the file.
        intent.putExtra(INTENT_EXTRA_TO_PATH, cacheMap.getPath(key));
        intent.putExtra("com.mirenix.salimbahananjuz30.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache it was started for. Completion broadcasts compare this
        // value with currentFilename to decide whether they belong to this cache or go to the
        // updater.
        intent.putExtra("com.mirenix.salimbahananjuz30.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mirenix.salimbahananjuz30.extra.TIMESTAMP", System.currentTimeMillis());
        if (onDownloaded != null) {
            intent.putExtra("com.mirenix.salimbahananjuz30.extra.AUTOPLAY_INTENT", onDownloaded);
        }
        intent.putExtra("com.mirenix.salimbahananjuz30.extra.OVERWRITE", false);
        // Skip any responses that identify themselves as html text
        ArrayList<String> skip = new ArrayList<>();
        skip.add("text/html");
        // Tells the downloader to reject responses of these MIME types, so an HTML error page is
        // never stored as audio.
        intent.putStringArrayListExtra("com.mirenix.salimbahananjuz30.extra.UNACCEPTABLE_MIME_TYPES", skip);

        // Start the service
        startService(intent);

        // Register the key as pending download
        addPendingDownload(key);
        return true;
    }

    // Broadcast when a download begins
    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        // Broadcast as an intent
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast when a download is complete
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Dispatch a broadcast once the status for the key has been updated
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast when an item is found to exist, hence its already been downloaded
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        // Broadcast as an intent
        broadcastManager.sendBroadcast(intent);
    }


    // Broadcast when a downloaded file is deleted
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast when a save or load is cancelled
    final void broadcastCancelled(final String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, key);
        broadcastManager.sendBroadcast(intent);
    }
    // Broadcast when the service fully loads a cached file to memory
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty file value rather than omitting the extra.
        intent.putExtra(INTENT_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error with a specific message for the given file
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(INTENT_EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region AudioCache methods
    /**
     * <p>
     *     Retrieves an item from the audio manager's cache map, or an empty item if there is
     *     no cache map.
     * </p>
     * @param key The URI for the default audio track
     * @return The corresponding cache item.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * <p>
     *     Determines whether the audio manager's cache map has a record for the key.
     * </p>
     * @param key The audio cache item key under which the item's record is expected to exist
     * @return A boolean value indicating whether the item exists
     */
    public final boolean hasItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    /**
     * <p>
     *     Determines whether a cacheable item has been downloaded or not.
     * </p>
     * @param key The audio cache item key under which the item's record is expected to exist
     * @return A boolean value indicating whether the item is cached
     */
    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * <p>
     *     Retrieves the location on the file system of a downloaded item.
     * </p>
     * @param key The URI for the default audio track
     * @return The location of the downloaded file
     */
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * <p>
     *     Retrieves the name of a downloaded item.
     * </p>
     * @param key The URI for which the item is tracked
     * @return The name of the downloaded file
     */
    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        } else {
            return "";
        }
    }

    /**
     * <p>
     *     Sets whether an item is available in local storage.
     * </p>
     * @param key The audio cache item key under which the item's record is expected to exist
     * @param availability A boolean value indicating whether the item exists
     */
    public final void setItemAvailability(final String key, boolean availability) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, availability);
        }
    }

    /**
     * <p>
     *     Sets the status of an item being managed under the cache map.
     * </p>
     * @param key The audio cache item key under which the item's record is expected to be entered
     * @param status A status indicating the item's state
     */
    public final void setItemStatus(final String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * <p>
     *     Sets the size of an item being managed under the cache map.
     * </p>
     * @param key The audio cache item key under which the item's record is expected to be entered
     * @param size The size of the cache item
     */
    public final void setItemSize(final String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    /**
     * <p>
     *     Sets the status and size of an item being managed under the cache map.
     * </p>
     * @param key The audio cache item key under which the item's record is expected to be entered
     * @param size The size of the cache item
     * @param status A status indicating the item's state
     */
    public final void setItemStatusAndSize(final String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusAndSize(key, size, status);
        }
    }

    /**
     * <p>
     *     Attempt to delete an audio track (ie an item keyed under the passed in uri). This can
     *     only happen if the audio track exists in the cache and storage is writable.
     * </p>
     * @param uri The audio track key which is expected to have been cached
     * @return True if the item is cached and its deletion was handled, or false otherwise
     */
    public final boolean deleteItem(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && StorageUtils.isWritable()
                && cacheMap.isCached(uri)) {
            // We first try to delete the file. If the file is successfully deleted,
            // then the broadcastDeleted method will be called later. If not, the
            // broadcastErrorMessage method will be called.
            String filePath = cacheMap.getPath(uri);
            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(filePath);
                // Deletion runs in the background. The map is updated only in the callback, and
                // only if the file was actually removed.
                if (file.exists()) {
                    // If the file exists, try and delete it, after which
                    // the status will indicate that it's not cached
                    new FileDeleteTask(result -> {
                        // If the file was successfully deleted
                        if (result) {
                            cacheMap.setAvailable(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, filePath);
                        } else {
                            broadcastErrorMessage(uri,
                                    getString(R.string.unable_to_delete_file, filePath)
                            );
                        }
                    }).execute(filePath);
                } else {
                    // Mark the file as not cached
                    cacheMap.setAvailable(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            // True once the item is cached and storage is writable, even when its stored path is
            // empty and nothing was done.
            return true;
        } else {
            return false;
        }
    }

    public final void setStatusListener(AudioCache.StatusListener listener) {
        this.listener = listener;
    }
    //endregion

    //region Cache map status management
    private AudioCache.StatusListener statusListener = (uri, status) -> {
        // Every status change counts as an unsaved change for hasUnsavedChanges.
        lastChangeTime = System.currentTimeMillis();
        // Dispatch a broadcast once the status for the key has been updated
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers must parse it back with
        // CacheItem.Status.valueOf.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
        // If a listener has been set, report the status change
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    };
    //endregion

}
