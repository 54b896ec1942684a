/*
 * Runs whole downloads end to end: an intent or a direct call on AudioCacheService hands a URI to
 * FileDownloader, which fetches it from a loopback HTTP server that serve answers. The receiver
 * records the broadcasts of both services in events, and for each FileDownloader DOWNLOADED it
 * records in foreground whether the cache was still in the foreground. It also keeps the last
 * AudioCache DOWNLOADED in downloaded. The two latches let the cancel test hold "/slow" halfway
 * through until it has cancelled. Each test then checks item status, files on disk, the autoplay
 * intent and whether the service left the foreground.
 */
package com.Fendetix.familydevlive2019;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Caching a track through AudioCacheService and FileDownloader from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix of every action and extra name; the receiver strips it, so events holds short names
     * such as "AudioCache.broadcast.SAVED".
     */
    private static final String APP = "com.example.audioapp.";
    /**
     * 40000 bytes of seeded random data, so comparing the downloaded file with it catches a
     * truncated or reordered body.
     */
    private static final byte[] TRACK = new byte[40000];

    static {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(TRACK);
    }

    private final ServiceHost host = new ServiceHost();
    /** Actions of the recorded broadcasts less APP, PROGRESS only the first time. */
    private final List<String> events = new ArrayList<>();
    /** After each FileDownloader DOWNLOADED, whether the cache was still in the foreground. */
    private final List<Boolean> foreground = new ArrayList<>();
    /**
     * Opened by serve once "/slow" has flushed its first 1000 bytes.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    /**
     * Holds back the rest of "/slow"; tearDown opens it too, so after a failed test the server
     * thread does not wait out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    /**
     * Accept header of the latest request serve received.
     */
    private String accept;
    /**
     * Latest AudioCache DOWNLOADED, read for its TO_PATH extra.
     */
    private Intent downloaded;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Null under "downloads" so that no map from an earlier test is reused.
        AudioCacheService.registerCache("downloads", null);

        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // bindable returns the service instance, kept for direct calls and for the foreground
        // checks.
        cache = host.bindable(AudioCacheService.class);

        IntentFilter filter = new IntentFilter();
        for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")) {
            filter.addAction(APP + "FileDownloader.broadcast." + action);
        }
        for (String action : asList("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED")) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(APP.length());
                // FileDownloader's DOWNLOADED is stored only as the foreground state at that
                // moment and is never added to events.
                if (action.equals("FileDownloader.broadcast.DOWNLOADED")) {
                    foreground.add(!shadowOf(cache).isForegroundStopped());
                    return;
                }
                if (action.equals("AudioCache.broadcast.DOWNLOADED")) {
                    downloaded = intent;
                }
                // PROGRESS can arrive many times; only the first is kept, so the expected event
                // list does not depend on chunk sizes.
                if (!action.endsWith("PROGRESS") || !events.contains(action)) {
                    events.add(action);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Serves TRACK as audio, except "/missing" (404) and "/page" (HTML). "/slow" sends a part,
     * then holds the rest until the test releases it.
     */
    private void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The declared length is the full track; the first 1000 bytes are flushed at once, so
            // the client sees progress before the rest.
            exchange.sendResponseHeaders(200, TRACK.length);
            out.write(TRACK, 0, 1000);
            out.flush();
            if (path.equals("/slow")) {
                partSent.countDown();
                // Waits at most 10 seconds; the cancel test opens release only after it has
                // cancelled.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(TRACK, 1000, TRACK.length - 1000);
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String uri, PendingIntent autoplay) {
        // Starts a DOWNLOAD the way another component would; AUTOPLAY is true only when an
        // autoplay intent is given.
        Intent intent = new Intent(APP + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(APP + "extra.FROM_URI", uri);
        intent.putExtra(APP + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(APP + "extra.AUTOPLAY_INTENT", autoplay);
        host.app.startService(intent);
        host.run();
    }

    private CacheItem.Status status(String uri) {
        return cache.getItem(uri).status;
    }

    @Test
    public void downloadCachesTheTrackPlaysItSavesAndLeavesTheForeground() throws Exception {
        cache.selectFile("downloads");
        host.run();
        // Drops the broadcasts caused by selecting the file, so only the download's events are
        // compared.
        events.clear();
        // An immutable PendingIntent whose action shows up among the app's sent broadcasts once
        // autoplay fires it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        String uri = uri("/song.mp3");

        download(uri, autoplay);

        assertEquals(asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), events);
        assertEquals("audio/*", accept);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(downloaded.getStringExtra(APP + "extra.TO_PATH")).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, status(uri));
        assertTrue(cache.isCached(uri));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaving the foreground also removed the download notification.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        events.clear();
        // A second request for a cached URI only answers ALREADY_IN_CACHE and leaves the service
        // out of the foreground.
        download(uri, null);
        assertEquals(asList("AudioCache.broadcast.ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfARunningTransferCancelsItAndLeavesNoFile() throws Exception {
        String uri = uri("/slow");
        cache.downloadFile(uri);
        // deliver is used here where other tests call run, and "/slow" then keeps the transfer
        // open.
        host.deliver();
        assertTrue(partSent.await(10, TimeUnit.SECONDS));
        // Runs the main-thread work posted so far, so the DOWNLOADING status is visible before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, status(uri));

        cache.cancelDownload(uri);
        // The cancel is delivered before release opens, so it arrives while the rest of the body
        // is still held by the server.
        host.deliver();
        release.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, status(uri));
        String path = cache.getFilePath(uri);
        // Neither the final file nor the ".part" file is left behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void twoDownloadsBothEndBeforeTheCacheLeavesTheForeground() {
        cache.downloadFile(uri("/a.mp3"));
        cache.downloadFile(uri("/b.mp3"));
        host.run();

        assertEquals(CacheItem.Status.DOWNLOADED, status(uri("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, status(uri("/b.mp3")));
        // After the first of the two DOWNLOADED broadcasts the cache is still in the foreground;
        // after the second it has left, so the list is true, then false.
        assertEquals(asList(true, false), foreground);
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        cache.downloadFile(uri("/page"));
        cache.downloadFile(uri("/missing"));
        host.run();

        // An HTML answer counts as an error just as a 404 does, each sends its own ERROR, and no
        // file is kept for the page.
        assertEquals(CacheItem.Status.ERROR, status(uri("/page")));
        assertEquals(CacheItem.Status.ERROR, status(uri("/missing")));
        assertEquals(2, events.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
        assertFalse(new File(cache.getFilePath(uri("/page"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
