/*
 * Connects a player screen to the AudioCacheService and turns the cache's local broadcasts into
 * per-uri callbacks. The constructor registers the receiver, starts the service and binds to it. A
 * download requested before the bind completes waits in a queue; once connected, the screen's
 * cache file is selected and the queued uris are started. Each download's listener is kept by uri
 * until a broadcast or a failed start ends it, and release must be called to unregister and
 * unbind.
 */
package com.Fendetix.familydevlive2019;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A player screen's client of the AudioCacheService: starts and binds the service, selects the
 * screen's cache file, downloads tracks into the cache and reports the end of each download to its
 * listener.
 */
final class Downloader {
    /**
     * Status code of a download that could not start because storage is not available.
     */
    static final int STORAGE_NOT_AVAILABLE = -1;
    /**
     * Status code of a download that failed or was cancelled.
     */
    static final int DOWNLOAD_FAILED = -3;

    interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        void onDownloadStatus(String message, int code);
    }

    /**
     * Action and extra names are built from these prefixes, so only broadcasts sent under the same
     * names reach this receiver.
     */
    private static final String BROADCAST_PREFIX = "com.example.audioapp.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.audioapp.extra.";

    private final Context context;
    private final String cacheFileName;
    /**
     * One listener per uri: a second download of the same uri before the first ends replaces the
     * earlier listener, which then hears nothing.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /**
     * Uris requested before the service is bound, started in request order on connect.
     */
    private final List<String> waiting = new ArrayList<>();
    private AudioCacheService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the ServiceBinder of AudioCacheService, or this cast throws
            // ClassCastException.
            service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is selected before any queued download starts, so those downloads go
            // into this screen's file.
            service.selectFile(cacheFileName);
            for (String uri : waiting)
                start(uri);
            // Cleared only after the loop, so each queued uri is started exactly once.
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While disconnected, new downloads go back to the waiting list until the next
            // connect.
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change ends a download only when it is ERROR or CANCELLED; the return keeps
            // every status change out of the success path below.
            if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)
                        || CacheItem.Status.CANCELLED.name().equals(status))
                    fail(intent.getStringExtra(EXTRA_PREFIX + "FILE"), R.string.download_failed,
                            DOWNLOAD_FAILED);
                return;
            }
            // DOWNLOADED or ALREADY_IN_CACHE
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            // Removing the listener makes it hear one end; a repeated broadcast for the uri finds
            // none.
            DownloadListener listener = listeners.remove(uri);
            if (listener != null)
                listener.onDownloadComplete(
                        new DownloadResult(uri, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"), true));
        }
    };

    Downloader(Context context, String cacheFileName) {
        this.context = context;
        this.cacheFileName = cacheFileName;
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service is started as well as bound, so it keeps running after this screen unbinds.
        context.startService(new Intent("com.example.audioapp.AudioCache.action.START", null,
                context, AudioCacheService.class));
        context.bindService(new Intent(context, AudioCacheService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Downloads the track at the uri into the cache; the listener hears when it has ended.
     */
    void download(String uri, DownloadListener listener) {
        // The listener is stored before starting, so a failure inside start already finds it.
        listeners.put(uri, listener);
        if (service != null)
            start(uri);
        else
            waiting.add(uri);
    }

    private void start(String uri) {
        // Storage is checked on every start; no storage gives STORAGE_NOT_AVAILABLE, a refused
        // download gives DOWNLOAD_FAILED.
        if (!StorageUtils.isStorageAvailable())
            fail(uri, R.string.storage_not_available, STORAGE_NOT_AVAILABLE);
        else if (!service.downloadFile(uri))
            fail(uri, R.string.download_failed, DOWNLOAD_FAILED);
    }

    private void fail(String uri, int messageId, int code) {
        DownloadListener listener = listeners.remove(uri);
        if (listener != null) {
            // The status message comes first, then the completion with success false and a null
            // file path.
            listener.onDownloadStatus(context.getString(messageId), code);
            listener.onDownloadComplete(new DownloadResult(uri, null, false));
        }
    }

    /**
     * Stops listening to the cache and unbinds from it.
     */
    void release() {
        // Downloads still pending at release never reach their listeners.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
