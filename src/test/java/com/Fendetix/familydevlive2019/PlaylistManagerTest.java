/*
 * Runs three playlist managers through the same service scenarios under Robolectric and checks the
 * broadcasts they send, the status they store and the playlist they hold. Each manager is wrapped
 * in a Manager of method references and prefixes, so one scenario runs against all three. The run
 * helper starts intents through a ServiceHost, collects the local broadcasts they cause and
 * returns them as strings. The static playlists on the managers and on AudioService are cleared
 * around every test, because each scenario expects to begin with no current playlist.
 */
package com.Fendetix.familydevlive2019;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** One manager as the app reaches it: its statics, action prefix and extra-key prefix. */
    private static final class Manager {
        final Class<?> type;
        final String prefix, extra;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<?> type, String prefix, String filenameKey, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> get, Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            // Removing "FILENAME" from the filename key leaves the shared extra-key prefix, so any
            // other extra is built as that prefix plus its name, such as "STATUS" or
            // "FILES_RES_ID".
            this.extra = filenameKey.replace("FILENAME", "");
            this.loadIntent = loadIntent;
            this.get = get;
            this.set = set;
            this.status = status;
        }
    }

    /**
     * The three entries differ only in which static methods they bind, such as getPrefix or
     * getActionPrefix, readStatus or getStatus, and the loaded or current playlist accessors.
     */
    private static final Manager M467 = new Manager(Audioplayer_1589073122_467b675ef9_PlaylistManager.class,
            Audioplayer_1589073122_467b675ef9_PlaylistManager.getActionPrefix(),
            Audioplayer_1589073122_467b675ef9_PlaylistManager.EXTRA_FILENAME,
            Audioplayer_1589073122_467b675ef9_PlaylistManager::createLoadIntent,
            Audioplayer_1589073122_467b675ef9_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1589073122_467b675ef9_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1589073122_467b675ef9_PlaylistManager::getStatus);
    private static final Manager M9A1 = new Manager(Audioplayer_1589077751_9a1db8216a_PlaylistManager.class,
            Audioplayer_1589077751_9a1db8216a_PlaylistManager.getPrefix(),
            Audioplayer_1589077751_9a1db8216a_PlaylistManager.EXTRA_FILENAME,
            Audioplayer_1589077751_9a1db8216a_PlaylistManager::createLoadIntent,
            Audioplayer_1589077751_9a1db8216a_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1589077751_9a1db8216a_PlaylistManager::setLoadedPlaylist,
            Audioplayer_1589077751_9a1db8216a_PlaylistManager::readStatus);
    private static final Manager MF65 = new Manager(Audioplayer_1589077794_f65aa52d96_PlaylistManager.class,
            Audioplayer_1589077794_f65aa52d96_PlaylistManager.getActionPrefix(),
            Audioplayer_1589077794_f65aa52d96_PlaylistManager.EXTRA_FILENAME,
            Audioplayer_1589077794_f65aa52d96_PlaylistManager::createLoadIntent,
            Audioplayer_1589077794_f65aa52d96_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1589077794_f65aa52d96_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1589077794_f65aa52d96_PlaylistManager::readStatus);
    private static final Manager[] ALL = {M467, M9A1, MF65};

    /**
     * A new host per test also resets the shared LocalBroadcastManager, so no receiver from an
     * earlier test hears this one.
     */
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Clearing before each test as well as after it means a test never starts with a playlist
        // left over from another.
        resetStatics();
    }

    @After
    public void resetStatics() {
        for (Manager m : ALL)
            m.set.accept(null);
        AudioService.loadedPlaylist = AudioService.expandedPlaylist = null;
    }

    private Intent intent(Manager m, String action, String filename) {
        // The explicit component m.type lets the host find the service class, and the action is
        // prefix + "action." + verb, as in "LOAD".
        return new Intent(m.prefix + "action." + action, null, host.app, m.type)
                .putExtra(m.extra + "FILENAME", filename);
    }

    /**
     * Starts the intents, lets the host run them, and returns each broadcast caught as its name
     * followed by its status and playlist id when it has them.
     */
    private List<String> run(Manager m, Intent... intents) {
        List<String> caught = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing prefix + "broadcast." leaves the bare name, and the status and then the
                // playlist id are appended when present, so an expand yields "PLAYLIST_EXPANDED
                // p1".
                String name = intent.getAction().substring((m.prefix + "broadcast.").length());
                for (String key : new String[]{"STATUS", "PLAYLIST_ID"})
                    if (intent.hasExtra(m.extra + key))
                        name += " " + intent.getStringExtra(m.extra + key);
                caught.add(name);
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent filter rejects any intent that carries a category it lacks, so the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(m.prefix + "broadcast." + b);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // The receiver is registered before any intent starts and removed after the host goes
        // idle, so it catches exactly this run's broadcasts.
        broadcasts.registerReceiver(receiver, filter);
        for (Intent intent : intents)
            host.app.startService(intent);
        host.run();
        broadcasts.unregisterReceiver(receiver);
        return caught;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        // Flattening each track to path|title|description|trackType lets two playlists be compared
        // by value.
        for (AudioItem t : playlist.tracks)
            tracks.add(t.path + "|" + t.title + "|" + t.description + "|" + t.trackType);
        return tracks;
    }

    /**
     * The player screen's job: LOAD its file; when there is none, EXPAND a base playlist from the
     * shipped arrays and save it; the next LOAD reads it back; SAVE writes the current playlist.
     */
    private void loadExpandSaveAndLoadAgain(Manager m) {
        // No file exists yet, so the load reports NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, m.loadIntent.apply(host.app, "list.json")));

        // EXPAND works on the current playlist, so a base playlist with id p1 is set first.
        m.set.accept(new Playlist("p1", "Base"));
        Intent expand = intent(m, "EXPAND", "list.json")
                .putExtra(m.extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
        // The expand broadcast must come before the save, and the expanded playlist is the same
        // object AudioService holds.
        assertEquals(asList("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED"), run(m, expand));
        assertSame(m.get.get(), AudioService.expandedPlaylist);

        // Clearing the current playlist forces the next LOAD to read the saved file instead of
        // reusing memory.
        m.set.accept(null);
        assertEquals(asList("PLAYLIST_LOADED p1"), run(m, m.loadIntent.apply(host.app, "list.json")));
        Playlist loaded = m.get.get();
        assertEquals("p1", loaded.id);
        assertSame(loaded, AudioService.loadedPlaylist);
        Resources res = host.app.getResources();
        List<String> shipped = new ArrayList<>();
        String[] files = res.getStringArray(R.array.playlist_files);
        // The four resource arrays are read by the same index, so the expected rows pair each file
        // with its title, description and track type.
        for (int i = 0; i < files.length; i++)
            shipped.add(files[i] + "|" + res.getStringArray(R.array.playlist_titles)[i]
                    + "|" + res.getStringArray(R.array.playlist_descriptions)[i]
                    + "|" + res.getStringArray(R.array.playlist_track_types)[i]);
        assertEquals(shipped, tracks(loaded));

        // SAVE writes the current playlist to a second file, which the next LOAD must read back
        // with identical tracks.
        assertEquals(asList("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", "copy.json")));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
        assertEquals(asList("PLAYLIST_LOADED p1"), run(m, m.loadIntent.apply(host.app, "copy.json")));
        assertEquals(shipped, tracks(m.get.get()));
    }

    @Test
    public void playlistJobOf467b675ef9() {
        loadExpandSaveAndLoadAgain(M467);
    }

    @Test
    public void playlistJobOf9a1db8216a() {
        loadExpandSaveAndLoadAgain(M9A1);
    }

    @Test
    public void playlistJobOff65aa52d96() {
        loadExpandSaveAndLoadAgain(MF65);
    }

    /** Each manager's own branches for a bad request, a file too old, a cancel, nothing to work on. */
    @Test
    public void eachManagerReportsErrorsStaleFilesAndCancelledLoads() throws Exception {
        // The file is written before the loop and aged by the sleep, so twenty milliseconds
        // already exceed the ten-millisecond maximum age passed below.
        new Playlist.PlaylistFile(new Playlist("old", "Old")).save(host.app, "old.json");
        Thread.sleep(20);
        for (Manager m : ALL) {
            // An empty filename is a bad request, so it fails as ERROR_LOADING rather than
            // NOT_FOUND.
            assertEquals(asList("ERROR ERROR_LOADING"), run(m, m.loadIntent.apply(host.app, "")));
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"),
                    run(m, intent(m, "LOAD", "old.json").putExtra(m.extra + "MAX_AGE_MILLISECS", 10L)));
            // With the statics cleared, there is no current playlist, so EXPAND and SAVE each
            // fail.
            assertEquals(asList("ERROR ERROR_EXPANDING"), run(m, intent(m, "EXPAND", "x.json")));
            assertEquals(asList("ERROR ERROR_SAVING"), run(m, intent(m, "SAVE", "x.json")));
            // Both intents are delivered before any looper runs, so the CANCEL is seen before the
            // LOAD of a valid file and the load ends cancelled.
            assertEquals(asList("ERROR CANCELLED_LOADING"),
                    run(m, intent(m, "CANCEL", null), m.loadIntent.apply(host.app, "old.json")));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(host.app));
            // A cancelled load must leave no playlist behind.
            assertNull(m.get.get());
        }
    }

    /** A file that holds no playlist is an error, and the stored status does not stay LOADING. */
    @Test
    public void corruptPlaylistFileIsAnErrorLoading() throws Exception {
        try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // The JSON is cut off mid-array, so the file exists but cannot be parsed into a
            // playlist.
            out.write("{\"id\":\"bad\",\"tracks\":[".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(M467, M467.loadIntent.apply(host.app, "bad.json")));
        // A failed parse must not leave the stored status stuck at loading or expanding.
        assertFalse(Audioplayer_1589073122_467b675ef9_PlaylistManager.isLoadingOrExpanding(host.app));
        assertNull(M467.get.get());
    }
}
