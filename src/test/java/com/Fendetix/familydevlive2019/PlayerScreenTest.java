/*
 * Runs both player screens through launch, tap and long press against a loopback HTTP server that
 * serves AUDIO only for paths ending in "/track.mp3". setUp clears both screens' static playlists,
 * and tearDown registers null for each screen's cache name, so every test starts from the playlist
 * file, or from the shipped list when there is none. writePlaylist puts one served and one missing
 * track into a screen's playlist file before launch. Tag reads run through Robolectric's shadow
 * retriever, and waitFor idles the main looper until the results that TrackInfo.read posts back
 * from its thread arrive.
 */
package com.Fendetix.familydevlive2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Served as the track body; it is not real audio, so only byte equality is checked and the
     * tags come from the shadow retriever.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    /**
     * Every test repeats its steps for both screens.
     */
    private static final List<Class<? extends PlayerActivity>> SCREENS = List.of(
            Audioplayer_1589077751_9a1db8216a.class, Audioplayer_1589077794_f65aa52d96.class);

    private ServiceHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both screens' static playlists are set to null, so a playlist from an earlier test is
        // not reused.
        Audioplayer_1589077751_9a1db8216a_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1589077794_f65aa52d96_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
        host.bindable(AudioCacheService.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths ending in "/track.mp3" get 200 with AUDIO; any other path gets 404 with no
        // body.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/track.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found)
                exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Registers null under each screen's cache name, so the next test starts without a map
        // from this one.
        for (Class<?> screen : SCREENS)
            AudioCacheService.registerCache(screen.getSimpleName() + ".cache", null);
    }

    private PlayerActivity launch(Class<? extends PlayerActivity> screen) {
        // The launcher intent starts the screen as from the home screen, and setup takes it to
        // resumed before host.run.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PlayerActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        host.run();
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        // The grid is expected to be the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String[] titles(Activity activity) {
        RecyclerView grid = grid(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles.toArray(new String[0]);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time
        // so that posts from background threads run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that never came true fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String writePlaylist(Class<?> screen) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        // The base holds the screen's name, so the two screens download from different URLs.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + screen.getSimpleName() + "/";
        playlist.tracks.add(new AudioItem("Served", base + "track.mp3", "found", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Missing", base + "missing.mp3", "absent", "audio/mpeg"));
        // Saved under the same file name the screen reads at launch.
        new Playlist.PlaylistFile(playlist).save(host.app, screen.getSimpleName() + ".playlist");
        return base;
    }

    @Test
    public void firstStartShowsAndSavesShippedPlaylist() {
        // With no playlist file, each screen shows the shipped titles and saves them to its
        // playlist file.
        String[] shipped = host.app.getResources().getStringArray(R.array.playlist_titles);
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            PlayerActivity activity = launch(screen);
            assertArrayEquals(shipped, titles(activity));
            assertTrue(activity.getFileStreamPath(screen.getSimpleName() + ".playlist").isFile());
        }
    }

    @Test
    public void tapDownloadsTrackIntoCacheAndFailureShowsKeptMessage() throws Exception {
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            writePlaylist(screen);
            PlayerActivity activity = launch(screen);
            assertArrayEquals(new String[]{"Served", "Missing"}, titles(activity));

            // Tapping the served track downloads it, and its path then holds exactly AUDIO.
            grid(activity).getChildAt(0).performClick();
            host.run();
            AudioItem served = activity.getPlaylist().tracks.get(0);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(served.path).toPath()));

            grid(activity).getChildAt(1).performClick();
            host.run();
            // The missing track's 404 ends in the download_failed toast.
            assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

            // With storage removed, a tap shows storage_not_available; the state is mounted again
            // so the next screen starts the same way.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            grid(activity).getChildAt(1).performClick();
            host.run();
            assertEquals(activity.getString(R.string.storage_not_available), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            writePlaylist(screen);
            PlayerActivity activity = launch(screen);
            grid(activity).getChildAt(0).performClick();
            host.run();
            String path = activity.getPlaylist().tracks.get(0).path;
            // Tags are registered for the downloaded file's path only after it exists, which is
            // where the long press reads them.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Family");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");

            grid(activity).getChildAt(0).performLongClick();
            // TrackInfo.read runs on its own thread and posts back, so the dialog is waited for
            // rather than checked at once.
            waitFor(() -> dialogText().startsWith("Title: "));
            String info = dialogText();
            assertTrue(info, info.contains("Title: Served\nArtist: The Family\n"));
            // The two screens show different fields: the first has Year and Path, the second Genre
            // and Description; Comment is empty in both.
            assertTrue(info, info.contains(screen == Audioplayer_1589077751_9a1db8216a.class
                    ? "Year: 2019\nComment: \nPath: " + path : "Genre: Talk\nComment: \nDescription: found"));

            // The missing track has no file, yet after one idle its dialog already lists empty
            // Artist and Album.
            grid(activity).getChildAt(1).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            info = dialogText();
            assertTrue(info, info.startsWith("Title: Missing\nArtist: \nAlbum: \n"));

            // Reading this path now throws, so TrackInfo.read runs its failure callback and the
            // unable_to_get_track_info toast is awaited.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
            grid(activity).getChildAt(0).performLongClick();
            waitFor(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
