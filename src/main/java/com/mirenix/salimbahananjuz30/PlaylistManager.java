/*
 * An IntentService that loads a playlist from disk, expands it with tracks from string-array
 * resources and saves it, handling queued intents one at a time on its worker thread. Each result
 * is reported through a local broadcast. Status lives both in a field and in SharedPreferences
 * under "STATUS", so the static isLoading, isSaving and isExpanding checks can read it without an
 * instance. The loaded or expanded playlist is kept in a static field that expand and save work
 * on, so one of them needs an earlier successful load or a setCurrentPlaylist call. Cancel intents
 * are acted on in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding. AudioService is told about fresh loads and expansions.
 */
package com.mirenix.salimbahananjuz30;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX =
        "com.example.salimbahananjuz30.Audioplayer_1578237666_bface262d1.PlaylistManager.";

    /**
     * SharedPreferences file that holds the persisted status.
     */
    private static final String PREFS_NAME =
        "com.example.salimbahananjuz30.Audioplayer_1578237666_bface262d1.PlaylistManager";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
        "com.example.salimbahananjuz30.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
        "com.example.salimbahananjuz30.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
        "com.example.salimbahananjuz30.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.example.salimbahananjuz30.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.salimbahananjuz30.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.example.salimbahananjuz30.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILES_RES_ID =
        "com.example.salimbahananjuz30.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.example.salimbahananjuz30.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.example.salimbahananjuz30.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. That is why this field and the loader, expander and status fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared by all of them.
     */
    private static Playlist currentPlaylist;

    /**
     * Helper method to create a loading intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Uses an explicit component. A max age of 0 turns off the staleness check in
        // loadPlaylist, whereas onHandleIntent defaults to one day when the extra is missing.
        final Intent intent = new Intent(PlaylistManager.ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from disk.
     * @return The Playlist object represented by the data loaded from the disk.
     */
    @SuppressWarnings("ReturnOfNull")
    private Playlist loadPlaylist(final String filepath, final long maxAgeMillisecs) {
        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        boolean cancelled = false;
        Playlist playlist = null;
        try {
            long requestMillisecs = System.currentTimeMillis();
            loader.load(this, filepath);
            // A cancelled or failed load returns null without setting a status, so status stays at
            // LOADING unless onHandleIntent changes it.
            cancelled = loader.isCancelled() ||
                    loader.state == Playlist.PlaylistLoader.LoaderState.FAILED;
            if (!cancelled) {
                // Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms before
                // the request, the age exceeds the limit, so the result is STALE and null. A
                // negative age, meaning the timestamp lies after the request, is stale too.
                long ageMillisecs = requestMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0 && (
                        ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // The playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                // Notify audio service that new playlist is freshly loaded
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException ignore) {
            // A missing file yields NOT_FOUND and null. onHandleIntent then sends
            // PLAYLIST_NOT_LOADED carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance. A stored
     * string that is not a constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")){
            return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save the passed playlist currently in memory to disk.
     */
    private void savePlaylist(final Playlist playlist, final String filepath) {
        // A null playlist or an empty path ends with ERROR_SAVING and an ERROR broadcast carrying
        // the path, which may be null.
        if (playlist == null || filepath == null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader, kept in the field, that writes it to the path.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filepath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filepath);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        }
    }

    /**
     * Callers set the status before calling broadcastError, because that method reads the
     * in-memory copy. The static query methods read the persisted copy.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String filepath) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus sees the new value before this call returns.
        editor.commit();
    }

    /**
     * Notify listeners that an operation on the playlist failed.
     */
    private void broadcastError(final String filepath, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            intent.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only sets flags and does not wait for the worker. The loader is left alone while the status
     * is SAVING.
     */
    @Override
    public void onDestroy() {
        // Attempt to interrupt any in-progress load-from-disk operation if necessary.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING )) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Attempt to interrupt any in-progress expand operation if necessary.
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filepath = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent, and it equals 86,400,000 ms.
            // createLoadIntent always passes 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filepath == null || "".equals(filepath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filepath, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filepath, maxAgeMillisecs);
            // Any cancel flag gives CANCELLED_LOADING even if a playlist was built, and that
            // playlist is then not stored as current.
            if (this.cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filepath, null);
                return;
            }
            // Null covers a stale file, a missing file, an I/O error and a failed load. The status
            // extra tells receivers which one applies.
            if (loadedPlaylist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filepath);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers calling getCurrentPlaylist get the new
                // playlist.
                setCurrentPlaylist(loadedPlaylist);
                loadedIntent.putExtra(EXTRA_FILENAME, filepath);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist currPlaylist = getCurrentPlaylist();
            final String playlistId;
            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = currPlaylist.id;
            final int dataFilesResId;
            final int titlesResId;
            final int descriptionsResId;
            final int trackTypesResId;
            final Playlist newPlaylist;
            final String filepath;
            final boolean saveAfterExpanding;

            dataFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filepath = intent.getStringExtra(EXTRA_FILENAME);
            // False for an empty path. A null path with the flag set still leads to savePlaylist,
            // which reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            } else if (currPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Kept in the field so a cancel intent can reach it. The new playlist keeps
                    // the current id, title, author, artwork, description and extras.
                    expander = new Playlist.PlaylistExpander(
                            currPlaylist.id, currPlaylist.title);
                    if (expander != null) {
                        // The four arrays are passed to addTracks in the order files, titles,
                        // descriptions, track types.
                        final String[] dataFiles = res.getStringArray(dataFilesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypeUrls = res.getStringArray(trackTypesResId);
                        expander.author = currPlaylist.author;
                        expander.artwork = currPlaylist.artwork;
                        expander.description = currPlaylist.description;
                        expander.extras = currPlaylist.extras;
                        newPlaylist = expander.addTracks(
                                dataFiles,
                                titles,
                                descriptions,
                                trackTypeUrls)
                                .build();
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }
            } else {
                newPlaylist = null;
            }
            // Local variable that checks only the expander's own flag. The service-wide flag was
            // checked before expansion started.
            boolean cancelled = expander != null && expander.isCancelled();
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify audio service that a playlist has expanded
                AudioService.onPlaylistExpanded(newPlaylist);

                // Let anyone subscribed to status updates know the playlist is expanded & ready.
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, and a requested save then
                // writes the new playlist.
                setCurrentPlaylist(newPlaylist);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filepath);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = getCurrentPlaylist();
            final String filepath = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist, and a null one ends with ERROR_SAVING.
            savePlaylist(playlist, filepath);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Leads to onDestroy, which sets the same cancel flags again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
