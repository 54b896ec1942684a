/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, started by
 * intents whose actions are built from the prefixes below, and reports each outcome through local
 * broadcasts. Loading reads a playlist file and checks its age. Expanding rebuilds the last loaded
 * playlist from four string-array resources. Saving writes a playlist to a named file. The current
 * playlist lives in a static field that all three jobs share, and each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, which the static
 * query helpers read from other components.
 */
package com.Fendetix.familydevlive2019;

import static com.Fendetix.familydevlive2019.PlaylistStatus.*;

import android.app.AlarmManager;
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
 * IntentService queues incoming intents and hands them one by one to onHandleIntent on a single
 * worker thread, so load, expand and save never overlap within one instance.
 */
public class Audioplayer_1589077751_9a1db8216a_PlaylistManager extends IntentService {

    /**
     * Besides prefixing actions, this string names the private shared preferences file where the
     * status is stored and read back.
     */
    private static final String CLASS_NAME =
            "com.example.familydevlive2019.Audioplayer_1589077751_9a1db8216a.PlaylistManager";
    private static final String PREFIX = CLASS_NAME + ".";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "com.example.familydevlive2019.PlaylistManager.extra.";
    /**
     * Package-private extras are the keys callers fill in when building expand and save intents;
     * the private ones are only written by this class or its broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key of the status entry inside the preferences file named by CLASS_NAME.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance within the process and can be
     * reached through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589077751_9a1db8216a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // would instead fall back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file or missing file. Only the failure, stale, missing
     * and I/O cases set a status here; cancel leaves it for the caller.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                // Load the playlist from the specified file.
                loader.load(this, filename);
                // Loading cancelled or failed:
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(ERROR_LOADING);
                    return null;
                }
                // Example: with a file stamped 10,000 ms before now and a max age of 5,000, diff
                // is 10,000, which is above 5,000, so the result is STALE; a stamp later than now
                // gives a negative diff and is also STALE.
                final long diff = now - loader.timestamp;
                // Maximum age specified, loaded playlist file either has old/out of bounds date stamp
                // or is assumed to be in the future, ignore loaded playlist file:
                if (maxAgeInMillisecs > 0
                        && (diff < 0 || diff > maxAgeInMillisecs)) {
                    setStatus(STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(FRESH);
                // The audio service is told about the new playlist here, before onHandleIntent
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the stored status, not the field, so it works from any component, even when no
        // service instance is running.
        return readStatus(wrapper) == EXPANDING;
    }

    static boolean isLoading(final ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        return s == LOADING || s == EXPANDING;
    }

    static boolean isSaving(final ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return s == SAVING || s == EXPANDING;
    }

    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus s = UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant; this class only ever stores s.name().
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS,
                    UNKNOWN.name()));
        return s;
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with the broadcast so receivers can tell which step failed and
        // why.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1589077751_9a1db8216a_PlaylistManager() {
        super("Audioplayer_1589077751_9a1db8216a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted when the service is destroyed; only a running load
        // or a running or pending expansion is flagged to stop.
        if (status != SAVING
                && loader != null
                && (loader.isLoading() || loader.isSaving()))
            loader.cancelReason = Playlist.PlaylistFile.LoadCancelReason.CANCELLED;
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would see this intent only after the running job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistFile.LoadCancelReason.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty filename fails at once, and the error broadcast carries
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked first, so a playlist that finished loading just as
                    // the cancel arrived is still reported as cancelled and not stored.
                    if (cancelled ||
                            ( loader != null && loader.isCancelled() ||
                                    expander != null && expander.isCancelled()) ) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent si = new Intent();
                        si.setAction(PLAYLIST_LOADED);
                        si.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful, uncancelled load.
                        loadedPlaylist = playlist;
                        si.putExtra(EXTRA_FILENAME, filename);
                        si.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(si);
                    } else {
                        Intent si = new Intent();
                        si.setAction(PLAYLIST_NOT_LOADED);
                        si.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        si.putExtra(EXTRA_STATUS, status.name());
                        si.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(si);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
               setStatus(EXPANDING);
                // This local variable hides the static field of the same name, which is why the
                // expanded result is later stored through the qualified class name.
                Playlist playlist, loadedPlaylist = getLoadedPlaylist();
                String playlistId = "";
                if (loadedPlaylist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = loadedPlaylist.id;
                    final int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(outputFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);
                                // The expander takes its id and name from the loaded playlist, and
                                // its description, version, directory and date are copied here as
                                // well.
                                expander.description = loadedPlaylist.description;
                                expander.version = loadedPlaylist.version;
                                expander.directory = loadedPlaylist.directory;
                                expander.date = loadedPlaylist.date;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel seen before expanding has been reported above.
                    if (status != CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent si = new Intent();
                        si.setAction(PLAYLIST_EXPANDED);
                        si.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the stored playlist with the expanded one means later saves
                        // and expansions use the expanded version.
                        Audioplayer_1589077751_9a1db8216a_PlaylistManager.loadedPlaylist = playlist;
                        si.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(si);
                        // The save runs after the expanded broadcast, so receivers hear of the
                        // expansion first and get a separate saved or error broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, outputFilename);
                    } else if (status != CANCELLED_EXPANDING) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored at this moment; if nothing has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename fails before any file object is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // The loader field now points at the saving file object, and because the status is
            // SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistFile(playlist);
            try {
                if (loader == null)
                    return;
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field lets this instance's broadcasts carry the status, and the stored copy lets
     * readStatus see it from elsewhere.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PLAYLIST_MANAGER_STATUS, s);
    }

    private void saveStatus(final String playlistManagerStatus, final PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(playlistManagerStatus, s.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }
}
