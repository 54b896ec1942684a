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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
    private static final int READ_TIMEOUT_MILLISECS = 30000;

    /**
     * Uris whose download is cancelled. Written on the main thread by onStartCommand and read on
     * the worker thread. This set is also the lock for {@link #queued}, so that marking a uri
     * and ending its download cannot interleave.
     */
    private final Set<String> cancelled = new HashSet<>();

    /**
     * Number of queued or running downloads per uri, guarded by {@link #cancelled}. A cancel for
     * a uri with none is ignored, so a late cancel cannot leave a mark that would stop the next
     * download of that uri.
     */
    private final Map<String, Integer> queued = new HashMap<>();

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
     * Runs on the main thread before the intent is queued. A CANCEL marks its uri, and a download
     * intent counts its uri as queued. Both are then queued; CANCEL does nothing in
     * onHandleIntent. The service is not stopped, so other queued downloads still run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri == null) {
                uri = "";
            }
            synchronized (cancelled) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    if (queued.containsKey(uri)) {
                        cancelled.add(uri);
                    }
                } else {
                    Integer count = queued.get(uri);
                    queued.put(uri, count == null ? 1 : count + 1);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand().
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri == null) {
            uri = "";
        }
        try {
            download(intent, uri);
        } finally {
            // The download has ended in any way, so its cancel mark is cleared and a later
            // download of the same uri runs normally.
            synchronized (cancelled) {
                Integer count = queued.get(uri);
                if (count == null || count <= 1) {
                    queued.remove(uri);
                } else {
                    queued.put(uri, count - 1);
                }
                cancelled.remove(uri);
            }
        }
    }

    private boolean isCancelled(String uri) {
        synchronized (cancelled) {
            return cancelled.contains(uri);
        }
    }

    /**
     * Downloads into TO_PATH + ".part" and renames it to TO_PATH at the end. Whatever stops the
     * download deletes the partial file and broadcasts CANCELLED or ERROR.
     */
    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra(EXTRA_TO_PATH);

        if (isCancelled(uri)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        if (toPath == null || toPath.length() == 0) {
            broadcastError(request, "No destination path");
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, request);

        File target = new File(toPath);
        File part = new File(toPath + PART_SUFFIX);
        URLConnection connection = null;
        try {
            connection = connect(new URL(uri), request.getStringExtra(EXTRA_ACCEPT_HEADER));

            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status >= 400) {
                    broadcastError(request, "HTTP " + status);
                    return;
                }
            }

            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim();
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            broadcastError(request, "Unacceptable content type " + mimeType);
                            return;
                        }
                    }
                }
            }

            File parent = part.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long totalBytes = contentLength(connection);
            long progressBytes = copy(connection.getInputStream(), part, uri, request, totalBytes);

            if (!part.renameTo(target)) {
                // renameTo does not replace an existing file everywhere.
                target.delete();
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to rename " + part.getPath() + " to " + toPath);
                }
            }

            // The final progress always reports the whole file, also when its size was unknown.
            broadcastProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);

            Intent bc = createBroadcast(BROADCAST_DOWNLOADED, request);
            bc.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                bc.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
        } catch (CancelledException e) {
            part.delete();
            broadcast(BROADCAST_CANCELLED, request);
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
     * Opens the url and follows up to MAX_REDIRECTS redirects by hand, because
     * HttpURLConnection does not follow a redirect from http to https or back.
     */
    private static URLConnection connect(URL url, String accept) throws IOException {
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }

            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(true);
            int status = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (status < 300 || status >= 400 || location == null) {
                return http;
            }
            http.disconnect();
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects");
            }
            url = new URL(url, location);
        }
    }

    /**
     * Returns the Content-Length of the answer, or 0 when it is unknown. The header is parsed
     * here because getContentLengthLong needs API 24.
     */
    private static long contentLength(URLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Math.max(0, Long.parseLong(value.trim()));
            } catch (NumberFormatException e) {
                // Unknown length.
            }
        }
        return Math.max(0, connection.getContentLength());
    }

    /**
     * Copies the input into the file, checking for a cancel before every read and broadcasting
     * PROGRESS at most every PROGRESS_INTERVAL_MILLISECS. Returns the number of bytes copied.
     */
    private long copy(InputStream in, File file, String uri, Intent request, long totalBytes)
            throws IOException, CancelledException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            while (true) {
                if (isCancelled(uri)) {
                    throw new CancelledException();
                }
                int count = in.read(buffer);
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;

                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                    lastProgressTime = now;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
            out.close();
            out = null;
            return progressBytes;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The partial file is deleted by the caller.
                }
            }
        }
    }

    /**
     * Every broadcast carries FROM_URI, AUDIO_CACHE_FILENAME and TO_PATH of the request.
     */
    private static Intent createBroadcast(String action, Intent request) {
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        bc.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        bc.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        return bc;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent bc = createBroadcast(BROADCAST_PROGRESS, request);
        bc.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        bc.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }

    private void broadcastError(Intent request, String message) {
        Intent bc = createBroadcast(BROADCAST_ERROR, request);
        bc.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}
