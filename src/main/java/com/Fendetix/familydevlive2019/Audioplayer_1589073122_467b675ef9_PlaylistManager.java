package com.Fendetix.familydevlive2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests one at a time on a worker thread. Its status is
 * saved in shared preferences so that the static queries can read it from other components, and
 * results go out as local broadcasts.
 */
public class Audioplayer_1589073122_467b675ef9_PlaylistManager extends IntentService {
    private static final String APP_PACKAGE_NAME = "com.example.audioapp";
    private static final String PACKAGE_NAME = APP_PACKAGE_NAME + ".Audioplayer_1589073122_467b675ef9";

    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = APP_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = APP_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;  // 24 hours

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns the current Playlist.
     *
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current Playlist.
     */
    /* package */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates and returns a Playlist loader Intent, used to load the file specified by
     * {@code filename} without any maximum age.
     *
     * @param context  The context in which to create the intent.
     * @param filename The filename of the playlist.
     * @return a Playlist loader Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589073122_467b675ef9_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist. Without it the 24-hour default
        // would apply.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the current status of the service
     *
     * @param contextWrapper A context wrapper
     * @return the status of the service (from {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusValue = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * Returns the current action prefix, which is used to prepend to broadcast action names.
     *
     * @return The current action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1589073122_467b675ef9_PlaylistManager() {
        super("Audioplayer_1589073122_467b675ef9_PlaylistManager");
    }

    /**
     * Determines whether the Expanding state is active.
     *
     * @param contextWrapper A context wrapper.
     * @return {@code true} if the Expanding state is active, otherwise {@code false}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the Loading or Expanding state is active.
     *
     * @param contextWrapper A context wrapper.
     * @return {@code true} if the Loading or Expanding state is active, otherwise {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the Saving or Expanding state is active.
     *
     * @param contextWrapper A context wrapper.
     * @return {@code true} if the Saving or Expanding state is active, otherwise {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; only loads and expansions are cancelled.
     */
    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel any running load or expansion.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = Playlist.PlaylistFile.LoadCancelReason.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status is persisted before the work starts, so isLoadingOrExpanding reports
            // LOADING while the load runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // even if a playlist came back.
                if (cancelled
                        || ((loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoadedOrNotLoaded(playlist, filename);
                } else {
                    // The broadcast carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = getCurrentPlaylist();
            if (playlist != null) {
                // The ID is captured before playlist is reassigned to the expanded result.
                String playlistId = playlist.id;
                // All four resource IDs must be supplied. 0 is not a valid resource, and
                // getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                playlist = expand(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
                // A cancel seen before expanding has been reported by expand().
                if (status != PlaylistStatus.CANCELLED_EXPANDING
                        && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and the current playlist all get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
            // filename.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Runs when a StartService Intent is received.
     *
     * @param intent  An Intent.
     * @param flags   Additional data about the start request.
     * @param startId A unique integer identifying the start request.
     * @return Flags
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that is already running. The CANCEL intent itself is still queued and does
        // nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing clears this flag, so later loads and expansions in the same service instance
            // also count as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistFile.LoadCancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, and intents still queued are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     *
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Saves the status in the shared preferences.
     *
     * @param key    The preference key.
     * @param status The status to save.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences
                = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Loads a playlist from a file with the given filename.
     *
     * @param filename        The filename of the playlist file.
     * @param maxAgeMillisecs The maximum age of the file; zero or less means no limit.
     * @return A playlist, or {@code null} if the file doesn't exist, is too old or an error occurs
     * while loading it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The start time is taken before the load, so the time spent loading does not add
                // to the file's age.
                long timeStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load without an exception leaves the status as LOADING, and a failed
                // one sets ERROR_LOADING; both return null.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // Example: start 90,000,000 and timestamp 1,000 give an age of 89,999,000.
                    // That is over the 86,400,000 default, so the result is STALE. A negative age,
                    // meaning a timestamp in the future, is also STALE unless the limit is off.
                    long ageMillisecs = timeStart - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Expands the specified playlist.
     *
     * @param filesResId        The resource ID of the string array of IDs.
     * @param titlesResId       The resource ID of the string array of titles.
     * @param descriptionsResId The resource ID of the string array of descriptions.
     * @param trackTypesResId   The resource ID of the string array of track types.
     * @param playlist          The base playlist.
     * @return An expanded Playlist, or null if the operation was cancelled or if there was a
     * problem expanding the playlist.
     */
    private Playlist expand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId,
                            Playlist playlist) {
        // The caller has already checked that playlist is non-null, so playlist.id is safe to read
        // here.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }
        Playlist expanded = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The expander is kept in a field so that onStartCommand and onDestroy can cancel
                // it from the main thread.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.title = playlist.title;
                    expander.category = playlist.category;
                    expander.description = playlist.description;
                    expander.language = playlist.language;
                    // The metadata must be copied onto the expander before expand/build, or the
                    // expanded playlist would lack it.
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expanded;
    }

    /**
     * Saves {@code playlist} in the file with the given filename.
     *
     * @param playlist The playlist.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected the same way as a null one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path arrives here with EXPANDED. SAVING also keeps
        // onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Broadcasts the specified error.
     *
     * @param filename   The filename (or {@code null} if no filename is involved, e.g. for the
     *                   Expanding state).
     * @param playlistId The playlist ID (may be null).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field as it is now, so callers set the status before broadcasting.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Broadcasts a message indicating whether a playlist was successfully loaded or not, with the
     * appropriate status.
     *
     * @param playlist The playlist (or {@code null} if this is an attempted load that failed).
     * @param filename The filename of the playlist.
     */
    private void broadcastPlaylistLoadedOrNotLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
        } else {
            broadcastPlaylistNotLoaded(filename);
        }
    }

    /**
     * Broadcasts a message indicating that a playlist was successfully loaded.
     *
     * @param playlist The playlist.
     * @param filename The filename
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers calling getCurrentPlaylist see
        // the new one.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a message indicating that a playlist could not be loaded for the reason specified
     * in the status value.
     *
     * @param filename The filename of the playlist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a message indicating that a playlist was successfully expanded.
     *
     * @param playlist The playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist is replaced before receivers are notified.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcasts a message indicating that a playlist was successfully saved to {@code filename}.
     *
     * @param filename The filename.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

}
