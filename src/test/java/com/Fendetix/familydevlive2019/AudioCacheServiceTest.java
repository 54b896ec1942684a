/*
 * Drives AudioCacheService the way the screens do: join starts it with START, binds to it and
 * returns the bound instance, while send starts it again with one action and one extra. Every step
 * is followed by host.run before its effects are checked. The catcher keeps every local broadcast
 * the filter lets through, in order, in sent, and sent(what) and last(what, extra) read that
 * shared list. Cache files are written and read with AudioCacheMap in the app's files directory.
 * setUp and clearRegistry register null under every name the tests use, so a map registered in one
 * test or by a stopped service is not reused.
 */
package com.Fendetix.familydevlive2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache's jobs run through AudioCacheService as the app's screens join it (START, bind,
 * select a file), with its helper services run by ServiceHost and its local broadcasts caught.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; "action." or "broadcast." plus a word is
     * added to it, as in A + "action.START".
     */
    private static final String A = "com.example.audioapp.AudioCache.";
    /**
     * Prefix of every extra key, as in X + "FILENAME".
     */
    private static final String X = "com.example.audioapp.extra.";
    /**
     * Every cache name the tests use, so clearRegistry can reset each one in setUp and again when
     * a test starts a fresh service.
     */
    private static final String[] NAMES = {"a", "b", "old", "other", "gone"};

    /**
     * One host for the whole test, so every helper starts services, binds and broadcasts through
     * the same host.app.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Never cleared, so a count taken from it covers every earlier step of the test, which
     * mergeAndDeleteTakesTheOldFileInOnce relies on.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver catcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() {
        // External storage is reported as mounted, so StorageUtils.isStorageAvailable returns
        // true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static registrations outlive a service instance, so each test starts with null under
        // every name.
        clearRegistry();
        IntentFilter filter = new IntentFilter();
        // Only these six service broadcasts are caught; the FileDownloader broadcast sent in
        // aDownloadForAnotherFileIsMarkedInThatFile is not, so the DOWNLOADED checked there must
        // come from the service.
        for (String what : new String[] {"SAVED", "LOADED", "DELETED", "ERROR", "STATUS_CHANGE", "DOWNLOADED"})
            filter.addAction(A + "broadcast." + what);
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts with CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(catcher, filter);
    }

    private static void clearRegistry() {
        for (String name : NAMES)
            AudioCacheService.registerCache(name, null);
    }

    /** Starts the service with START and binds to it, as the app's screens do. */
    private AudioCacheService join() {
        // Registers the service with the host before it is started and bound below.
        host.bindable(AudioCacheService.class);
        // START is sent before the bind, the same order the screens use.
        host.app.startService(new Intent(A + "action.START", null, host.app, AudioCacheService.class));
        // A list so that the anonymous connection can hand the instance out; it stays empty until
        // onServiceConnected runs.
        final List<AudioCacheService> bound = new ArrayList<>();
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder the service returns is a ServiceBinder holding the service itself, so
                // this cast yields the running instance.
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection must have fired during this run; if it has not, bound.get(0) throws
        // IndexOutOfBoundsException.
        host.run();
        return bound.get(0);
    }

    /**
     * A null value still puts the key; with FILENAME null the tests expect SAVE_CACHE and
     * LOAD_CACHE to act on the current file.
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(A + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + extra, value));
        host.run();
    }

    /**
     * Matches on the full action A + "broadcast." + what, so "SAVED" never picks up "ERROR" or
     * another kind.
     */
    private List<Intent> sent(String what) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : sent)
            if (intent.getAction().equals(A + "broadcast." + what))
                found.add(intent);
        return found;
    }

    /**
     * Reads the extra of the newest broadcast of that kind, or returns null when there is none, so
     * assertEquals fails with a message instead of throwing.
     */
    private String last(String what, String extra) {
        List<Intent> found = sent(what);
        return found.isEmpty() ? null : found.get(found.size() - 1).getStringExtra(X + extra);
    }

    /** Writes the cache file name holding the keys as cached tracks, each with its track file. */
    private AudioCacheMap write(String name, String... keys) throws IOException {
        // Each key is stored with the file name key + ".mp3" and marked cached. Its track file is
        // then created at the path the map derives, so later deletes and evictions act on a real
        // file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (String key : keys) {
            map.setFileName(key, key + ".mp3");
            map.setCached(key, true);
            File track = new File(map.getFilePath(key));
            // The cache directory may not exist yet; createNewFile returns true only if the file
            // was not already there.
            track.getParentFile().mkdirs();
            assertTrue(track.createNewFile());
        }
        // Saved in the app's files directory, the same place read opens it and SAVE_CACHE writes
        // it.
        map.save(host.app.getFileStreamPath(name));
        return map;
    }

    /**
     * Loads a saved cache file into a new map of default capacity, to check what the service
     * wrote.
     */
    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.load(host.app.getFileStreamPath(name));
        return map;
    }

    @Test
    public void switchingFilesSavesTheFirstAndAFreshServiceLoadsIt() {
        // No file "a" exists, so selecting it starts an empty map.
        AudioCacheService cache = join();
        cache.selectFile("a");
        host.run();
        assertFalse(cache.containsItem("k"));

        // Setting a status on an unknown key adds it and broadcasts STATUS_CHANGE with the key in
        // FILE and the status name in STATUS.
        cache.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        host.run();
        assertEquals("k", last("STATUS_CHANGE", "FILE"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE", "STATUS"));
        // Switching to "b" saves "a" first, announced by SAVED with the old name.
        cache.selectFile("b");
        host.run();
        assertEquals("a", last("SAVED", "FILENAME"));

        // A fresh service has only the file to go by.
        host.stop(AudioCacheService.class);
        // With null registered again, the new service cannot pick up the old map and must read
        // file "a" from disk.
        clearRegistry();
        AudioCacheService fresh = join();
        fresh.selectFile("a");
        host.run();
        assertEquals("a", last("LOADED", "FILENAME"));
        // The status survives the save and load round trip.
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem("k").status);
    }

    @Test
    public void theFirstFileTakesInTheItemsAddedBeforeIt() throws IOException {
        write("a", "x");
        AudioCacheService cache = join();
        // Added while no file is selected; the load below merges it with the file instead of
        // dropping it.
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        cache.selectFile("a");
        host.run();
        assertEquals("a", last("LOADED", "FILENAME"));
        assertTrue(cache.isCached("x"));
        assertTrue(cache.containsItem("k"));
    }

    @Test
    public void saveAndLoadIntentsWorkOnTheCurrentFile() throws IOException {
        AudioCacheService cache = join();
        cache.selectFile("a");
        host.run();
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        // A null FILENAME saves "a", the selected file, and the saved map holds k with its QUEUED
        // status.
        send("SAVE_CACHE", "FILENAME", null);
        assertEquals("a", last("SAVED", "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, read("a").getStatus("k"));

        // The disk copy now differs from memory; loading merges the two, so x comes from disk and
        // k stays.
        write("a", "x");
        send("LOAD_CACHE", "FILENAME", null);
        assertEquals("a", last("LOADED", "FILENAME"));
        assertTrue(cache.isCached("x"));
        assertTrue("items of the current map are kept", cache.containsItem("k"));
    }

    @Test
    public void deleteRemovesACachedTrackOnly() throws IOException {
        // "y" has a file but is not cached, as after a download that did not finish.
        AudioCacheMap index = write("a", "k", "y");
        // Saved again so that y's track stays on disk while the index says it is not cached.
        index.setCached("y", false);
        index.save(host.app.getFileStreamPath("a"));
        AudioCacheService cache = join();
        cache.selectFile("a");
        host.run();
        File track = new File(cache.getFilePath("k"));

        // Deleting an uncached key sends no DELETED and leaves its file in place.
        send("DELETE", "FROM_URI", "y");
        assertTrue(sent("DELETED").isEmpty());
        assertTrue(new File(cache.getFilePath("y")).exists());

        // DELETED carries the key in FROM_URI and the removed file in TO_PATH, and the file is
        // gone.
        send("DELETE", "FROM_URI", "k");
        assertEquals("k", last("DELETED", "FROM_URI"));
        assertEquals(track.getPath(), last("DELETED", "TO_PATH"));
        assertFalse(track.exists());
        assertFalse(cache.isCached("k"));
    }

    @Test
    public void aDownloadForAnotherFileIsMarkedInThatFile() {
        AudioCacheService cache = join();
        cache.selectFile("b");
        host.run();
        // FileDownloader's answer for a download started while "other" was selected
        String path = new File(cache.getCacheDirectory(), "t.mp3").getPath();
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(X + "FROM_URI", "k")
                        .putExtra(X + "TO_PATH", path)
                        .putExtra(X + "AUDIO_CACHE_FILENAME", "other"));
        host.run();
        assertEquals(path, last("DOWNLOADED", "TO_PATH"));
        assertFalse(cache.containsItem("k"));

        // Selecting "other" loads the entry recorded for it, cached at the downloaded path.
        cache.selectFile("other");
        host.run();
        assertEquals("other", last("LOADED", "FILENAME"));
        assertTrue(cache.isCached("k"));
        assertEquals(path, cache.getFilePath("k"));
    }

    @Test
    public void mergeAndDeleteTakesTheOldFileInOnce() throws IOException {
        write("old", "x");
        AudioCacheService cache = join();
        cache.selectFile("a");
        host.run();
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        // Loads "old" into the current map, keeping k and taking in x, then deletes the file
        // "old".
        cache.scheduleMergeAndDelete("old");
        host.run();
        assertEquals("old", last("LOADED", "FILENAME"));
        assertTrue(cache.isCached("x"));
        assertTrue(cache.containsItem("k"));
        assertFalse(host.app.getFileStreamPath("old").exists());

        // A new "old" is written and scheduled again; the tests expect no second LOADED and none
        // of its keys, so each name is merged only once per service.
        write("old", "y");
        cache.scheduleMergeAndDelete("old");
        host.run();
        assertEquals(1, sent("LOADED").size());
        assertFalse(cache.containsItem("y"));
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws IOException {
        // A full file: "k0" with its track, "k1" whose track cannot be deleted, then uncached ones.
        AudioCacheMap full = write("a", "k0", "k1");
        File stuck = new File(full.getFilePath("k1"));
        // k1's track path becomes a directory holding a file; File.delete fails on a non-empty
        // directory, so evicting k1 cannot remove it.
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "in").createNewFile());
        // k2 up to defaultCapacity() - 1 are READY, so the map holds exactly defaultCapacity
        // entries: two cached and the rest uncached.
        for (int i = 2; i < AudioCacheService.defaultCapacity(); i++)
            full.setStatus("k" + i, CacheItem.Status.READY);
        full.save(host.app.getFileStreamPath("a"));
        AudioCacheService cache = join();
        cache.selectFile("a");
        host.run();
        assertTrue(cache.containsItem("k0"));

        // One key over capacity evicts the oldest entry, k0, and its track is deleted with a
        // DELETED broadcast.
        cache.setItemStatus("n1", CacheItem.Status.QUEUED);
        host.run();
        assertFalse(cache.containsItem("k0"));
        assertEquals("k0", last("DELETED", "FROM_URI"));
        assertFalse(new File(full.getFilePath("k0")).exists());

        // The next eviction is k1: its delete fails, so there is no second DELETED but an ERROR
        // naming k1, with the unable_to_delete_file message holding the directory path.
        cache.setItemStatus("n2", CacheItem.Status.QUEUED);
        host.run();
        assertEquals(1, sent("DELETED").size());
        assertEquals("k1", last("ERROR", "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                last("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void notFoundCurrentAndStaleFilesChangeNothing() throws IOException {
        write("a", "x");
        AudioCacheService cache = join();
        cache.selectFile("b");
        host.run();

        // A load of another file than the current one is not taken in.
        send("LOAD_CACHE", "FILENAME", "a");
        assertTrue(sent("LOADED").isEmpty());
        assertFalse(cache.containsItem("x"));

        // The current file is not merged into itself, and a missing file is marked without error.
        cache.scheduleMergeAndDelete("b");
        // Scheduling a merge of the current file starts no service at all.
        assertNull(shadowOf(host.app).peekNextStartedService());
        int errors = sent("ERROR").size();
        // "gone" has no file: the run adds no ERROR broadcast.
        cache.scheduleMergeAndDelete("gone");
        host.run();
        assertEquals(errors, sent("ERROR").size());
        // After that first attempt the name is marked, so scheduling it again starts nothing.
        cache.scheduleMergeAndDelete("gone");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
