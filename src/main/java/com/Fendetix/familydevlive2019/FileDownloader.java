package com.Fendetix.familydevlive2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads one uri to a file per intent, one at a time on a worker thread. Progress and results
 * go out as local broadcasts, which AudioCacheService receives. A CANCEL intent is acted on in
 * onStartCommand, so it reaches a download that is running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String APP_PACKAGE_NAME = "com.example.audioapp";
    private static final String ACTION_PREFIX = APP_PACKAGE_NAME + ".FileDownloader.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = ACTION_PREFIX + "broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = APP_PACKAGE_NAME + ".extra.";
    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String PART_SUFFIX = ".part";
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MILLISECS = 100;
    private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
    private static final int READ_TIMEOUT_MILLISECS = 30000;

    /**
     * Per uri, the number of CANCEL intents received but not yet reached by the worker thread.
     * Intents are handled in the order they came, so while a uri counts here, every download of it
     * that came before its CANCEL is cancelled, and downloads that come after the CANCEL are not.
     * Written on both threads, so guarded by itself.
     */
    private final Map<String, Integer> cancels = new HashMap<>();

    /**
     * Thrown inside a download when its uri has been cancelled.
     */
    private static class CancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download that
     * is running at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            countCancel(uriOf(intent), 1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download that came before this CANCEL has ended.
            countCancel(uriOf(intent), -1);
            return;
        }
        download(intent, uriOf(intent));
    }

    private static String uriOf(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        return uri != null ? uri : "";
    }

    private void countCancel(String uri, int change) {
        synchronized (cancels) {
            Integer count = cancels.get(uri);
            int newCount = (count != null ? count : 0) + change;
            if (newCount > 0) {
                cancels.put(uri, newCount);
            } else {
                cancels.remove(uri);
            }
        }
    }

    private boolean isCancelled(String uri) {
        synchronized (cancels) {
            return cancels.containsKey(uri);
        }
    }

    /**
     * Downloads into TO_PATH + ".part" and renames it to TO_PATH at the end. Whatever stops the
     * download deletes the partial file and broadcasts CANCELLED or ERROR.
     */
    private void download(Intent request, String uri) {
        if (isCancelled(uri)) {
            broadcast(createBroadcast(BROADCAST_CANCELLED, request));
            return;
        }
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (toPath == null || toPath.length() == 0) {
            broadcastError(request, "No destination path");
            return;
        }

        broadcast(createBroadcast(BROADCAST_DOWNLOADING, request));

        File part = new File(toPath + PART_SUFFIX);
        URLConnection connection = null;
        try {
            // HttpURLConnection follows redirects within http or within https by itself.
            connection = new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            if (connection instanceof HttpURLConnection) {
                // Anything but success, including a redirect not followed, is no track.
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status >= 300) {
                    broadcastError(request, "HTTP " + status);
                    return;
                }
            }

            String mimeType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && unacceptable != null) {
                // "text/html; charset=UTF-8" is of type "text/html".
                mimeType = mimeType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(request, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            File parent = part.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = copy(connection.getInputStream(), part, uri, request, totalBytes);
            // On Android's file systems a rename replaces a file already at TO_PATH.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to rename " + part.getPath() + " to " + toPath);
            }

            // The final progress always reports the whole file, also when its size was unknown.
            broadcastProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);

            Intent bc = createBroadcast(BROADCAST_DOWNLOADED, request);
            bc.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                bc.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcast(bc);
        } catch (CancelledException e) {
            part.delete();
            broadcast(createBroadcast(BROADCAST_CANCELLED, request));
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the odd failures of bad urls, such as IllegalArgumentException.
            part.delete();
            String message = e.getMessage();
            broadcastError(request, message != null && message.length() > 0 ? message : e.toString());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Copies the input into the file, checking for a cancel before every read and broadcasting
     * PROGRESS at most every PROGRESS_INTERVAL_MILLISECS. Returns the number of bytes copied.
     */
    private long copy(InputStream input, File file, String uri, Intent request, long totalBytes)
            throws IOException, CancelledException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            while (true) {
                if (isCancelled(uri)) {
                    throw new CancelledException();
                }
                int count = in.read(buffer);
                if (count < 0) {
                    return progressBytes;
                }
                out.write(buffer, 0, count);
                progressBytes += count;

                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                    lastProgressTime = now;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
        }
    }

    /**
     * A broadcast that carries FROM_URI, AUDIO_CACHE_FILENAME and TO_PATH of the request.
     */
    private static Intent createBroadcast(String action, Intent request) {
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        bc.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        bc.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        return bc;
    }

    private void broadcast(Intent bc) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent bc = createBroadcast(BROADCAST_PROGRESS, request);
        bc.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        bc.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcast(bc);
    }

    private void broadcastError(Intent request, String message) {
        Intent bc = createBroadcast(BROADCAST_ERROR, request);
        bc.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(bc);
    }
}
