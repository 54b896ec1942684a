/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process observers through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action: a load reads a PlaylistFile and checks its age, an expand
 * builds a new Playlist from four string-array resources plus the current playlist's metadata, and
 * a save writes a playlist to a named file. The static currentPlaylist is shared with callers
 * through getCurrentPlaylist and setCurrentPlaylist, and it is replaced before the loaded or
 * expanded broadcast goes out. Each setStatus call also writes to SharedPreferences, so readStatus
 * and the is... helpers can query progress from other components, while cancel requests are taken
 * on the main thread in onStartCommand and reach the worker through volatile fields.
 */
package com.Fendetix.familydevlive2019;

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

public class Audioplayer_1589077794_f65aa52d96_PlaylistManager extends IntentService {
    private static final String KEY_STATUS = "STATUS";
    /**
     * Used as the SharedPreferences file name and as the prefix of every action and broadcast
     * name; extras use their own separate prefix.
     */
    private static final String PREFS_NAME = "com.exampletunes.familydevlive2019.Audioplayer_1589077794_f65aa52d96.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
    private static final String EXTRA_PREFIX = "com.exampletunes.familydevlive2019.PlaylistManager.extra.";

    /**
     * The package-private extras are the ones other classes put on intents they build for this
     * service.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Loads and saves the Playlist file
    private volatile Playlist.PlaylistFile playlistFile;

    // For expanding the Playlist on a background thread
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current Playlist
    private static Playlist currentPlaylist;

    // LocalBroadcastManager for sending messages to observers
    private LocalBroadcastManager broadcastManager;

    // The status of the service (loading, saving, etc.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread between steps, hence
     * volatile.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589077794_f65aa52d96_PlaylistManager() {
        super("Audioplayer_1589077794_f65aa52d96_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the file is flagged cancelled only when status is
        // not SAVING. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.cancelReason = Playlist.PlaylistFile.LoadCancelReason.CANCELLED;

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because IntentService queues intents for onHandleIntent, so a
            // cancel routed there would only run after the current load or expand had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.cancelReason = Playlist.PlaylistFile.LoadCancelReason.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // The super call still queues the intent, so a cancel also reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), so the
     * file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589077794_f65aa52d96_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the file may be at most one day (86,400,000 ms) old.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // The error broadcast leaves out EXTRA_FILENAME when the name is null, because
                // broadcastError only adds non-null extras.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after loading returns, and a cancel from any source
                    // wins. Even a playlist that was read is then neither broadcast nor made
                    // current, and the status becomes CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist != null)
                        broadcastPlaylistLoaded(fileName, playlist);

                    else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy of the static field so that a setCurrentPlaylist call during
                // expansion cannot swap the playlist being expanded.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a name other than "". A null name
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before any expander is built is reported here. playlist stays
                    // null and the status check below skips both branches.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);

                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the volatile field so that onStartCommand or onDestroy can
                            // cancel it while expand runs. The constructor takes id and title, the
                            // fields below copy the other metadata, and the four arrays supply the
                            // track data.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);

                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.category = playlistToExpand.category;
                                playlist = playlistExpander
                                        .expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen before expanding has been reported above; otherwise an expander
                    // cancelled while running decides this branch.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // playlist is still null here when getResources returned null, so the
                        // result is ERROR_EXPANDING.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Observers are notified with the expanded playlist. It replaces
                            // currentPlaylist just before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new one.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(expandIntent);

                            // The save runs after the expanded broadcast, so observers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, and the
                            // final status becomes SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current right now. A null currentPlaylist or an empty or
                // missing name ends in ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only on a fresh read and null on every other outcome, leaving the reason
     * in status. If the file reports itself cancelled, status stays LOADING and the caller's
     * cancel check settles it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Kept in the field, not a local, so a cancel arriving during load can set its
        // cancelReason.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistFile.isCancelled()) {
                    long age = now - playlistFile.timestamp;

                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the result is STALE. A timestamp in the future gives
                    // a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sets currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early after SAVED and the saved broadcast. A null playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;

            } catch (IOException e) {
                e.printStackTrace();
                // Error state set below
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Sets the status and persists it
    private void setStatus(PlaylistStatus value) {
        // The in-memory field is set first, because broadcastError reads it right after the
        // caller's setStatus.
        status = value;
        saveStatus(KEY_STATUS, value);
    }

    // Saves the status under the given key in the SharedPreferences file
    private void saveStatus(final String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status read through readStatus by another
                // component already shows this value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Stored values come from name(), so valueOf
     * maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted value, so they report the last status written even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set this as the current playlist before sending out
        // the broadcast of it being loaded
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an error together with the current status
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
}
