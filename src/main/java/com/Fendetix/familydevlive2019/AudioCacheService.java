/*
 * Runs an Android service that keeps one active cache map of audio downloads keyed by URI and
 * drives separate saver, loader, downloader and updater services through intents. Their results
 * come back as local broadcasts to receivers that are registered in onCreate and unregistered in
 * onDestroy. Those receivers update item status in currentCache and send AudioCache broadcasts to
 * clients. A static registry maps file names to cache maps, so a map registered before a save or
 * load can be fetched later by name. A foreground notification stays up while activeDownloads is
 * above zero; when the count returns to zero, the cache is saved if it has changed and the service
 * leaves the foreground.
 */
package com.Fendetix.familydevlive2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public item method works on currentCache and does nothing, or returns a default, once
 * onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Static, so it is shared by all instances and outlives a single service instance. It stays
	 * null until the first registerCache call creates it.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Set in onCreate; all broadcasts and receiver registrations go through it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver is registered only while its field is null and is nulled again after it is
	 * unregistered in onDestroy, so a receiver is never registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the file a save is running for, or empty. startSaving skips a second request for the
	 * same name, and saver replies carrying any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Name of the file a load is running for, or empty. loadFile skips a repeat request for it,
	 * and loader CANCELLED, FILE_NOT_FOUND and ERROR replies are handled only when their name
	 * matches it.
	 */
	private String loadingFileName;

	/**
	 * File that currentCache belongs to. When it is empty, selectFile merges the existing items
	 * into the selected file instead of saving them first.
	 */
	private String currentFileName = "";
	/**
	 * File to load once the running save ends. Every terminal saver reply loads it and then clears
	 * it.
	 */
	private String queuedFileName = "";

	/**
	 * Installed on every map this service makes current. A successful delete becomes a DELETED
	 * broadcast; a failed one becomes an ERROR broadcast carrying the formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String key, String filePath, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, filePath);
				return;
			}

			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Created at construction, so item calls made before any file is selected still have a map to
	 * write to.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
	/**
	 * lastChangeTime is stamped on each status change and load, and lastSaveTime takes
	 * saveStartTime when SAVED arrives. Example: a change at 100, a save started at 150, a change
	 * at 170 and then SAVED gives lastSaveTime 150 < 170, so the cache still counts as changed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Optional extra receiver of status changes; while it is null, only the broadcast is sent.
	 */
	private AudioCacheInterface.StatusListener statusListener;

	/**
	 * Attached to the current map. Every status change stamps lastChangeTime, which is what marks
	 * the cache unsaved, then broadcasts STATUS_CHANGE with the status name and key.
	 */
	private AudioCacheInterface.StatusListener cacheStatusListener = new AudioCacheInterface.StatusListener()
	{
		@Override
		public final void setItemStatus(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent bc = new Intent();
			bc.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			bc.putExtra("com.example.audioapp.extra.STATUS", status.name());
			bc.putExtra("com.example.audioapp.extra.FILE", key);
			broadcastManager.sendBroadcast(bc);

			if (statusListener != null)
			{
				statusListener.setItemStatus(key, status);
			}
		}
	};

	/**
	 * Built lazily and reused, so each progress update edits the same builder and posts under the
	 * same notification id.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of downloads the foreground notification covers. It rises once per enqueue and falls
	 * on each tracked terminal result, and it is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs enqueued here or reported as downloading. It is set back to null whenever its last
	 * entry is removed, which is why each reader checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * max number of entries of a new cache map
	 */
	static int defaultCapacity()
	{
		return 1024;
	}

	/**
	 * Counts one more download and reposts under a single id, so repeated calls update one
	 * notification instead of adding more.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		int notificationId = R.id.audio_download_notification;
		startForeground(notificationId, notification);
	}

	/**
	 * An empty or null name is ignored, a null cache removes the entry, and any other cache
	 * replaces the existing one. Example: registerCache("a", null) drops "a".
	 */
	public static void registerCache(String name, AudioCacheMap cache)
	{
		if (name == null || name.length() <= 0)
		{
			return;
		}

		if (cacheMaps == null)
		{
			// ConcurrentHashMap rejects null keys and values, which the name and cache checks keep
			// out.
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null)
		{
			return;
		}

		if (cache != null)
		{
			cacheMaps.put(name, cache);
			return;
		}

		cacheMaps.remove(name);
	}

	/**
	 * Returns null for an empty name, before any registration, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String name)
	{
		if (name != null && name.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(name);
		}
		return null;
	}

	/**
	 * Writes a flag that scheduleMergeAndDelete reads under the same key, so a file flagged this
	 * way is not loaded for merging again.
	 */
	private static void markNotFound(Context context, String name)
	{
		if (name == null || name.length() <= 0)
		{
			return;
		}

		// The flag key is "notfound_" followed by the file name.
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + name, true);
				// apply writes asynchronously; the in-memory preferences already hold the flag for
				// later reads.
				editor.apply();
			}
		}
	}

	/**
	 * Requires both a name and a map, and skips a save already running for the same name.
	 */
	private void startSaving(String name, AudioCacheMap cache)
	{
		if (name == null || name.length() <= 0)
		{
			return;
		}

		if (cache == null)
		{
			return;
		}

		if (name.equals(savingFileName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// The map is registered before the saver starts, so getCache(name) returns it while the
		// save runs.
		registerCache(name, cache);
		intent.putExtra("com.example.audioapp.extra.FILENAME", name);
		savingFileName = name;
		// Stamped before the saver starts; the SAVED handler copies it into lastSaveTime.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no map registered under the name, an empty map becomes current (with merge on, the
	 * current map is kept instead), is registered, and a load starts. When LOADED arrives for the
	 * same name, this runs again with merge on, so items added while loading are merged into the
	 * loaded map.
	 */
	private void setCurrentFile(String name, boolean mergeActiveCache)
	{
		AudioCacheMap newCache = getCache(name);
		if (newCache == null)
		{
			if (!mergeActiveCache || currentCache == null)
			{
				currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
			}
			currentCache.statusListener = cacheStatusListener;

			registerCache(name, currentCache);

			// loadFile returns at once if this name is already loading, so calling it again cannot
			// start a duplicate load.
			loadFile(name);
		}
		else
		{
			// Listeners are reattached so that deletes and status changes on the registered map
			// reach this service.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;
			if (mergeActiveCache)
			{
				if (currentCache != null && newCache != currentCache)
				{
					newCache.merge(currentCache);
				}
			}
			currentCache = newCache;
		}

		// Updated last; the LOADED handler compares names against it, so replies for a file that
		// is no longer current are ignored.
		currentFileName = name;
	}

	private void saveCurrentCache()
	{
		// Skips the save when nothing has changed since the last completed save began.
		if (isCacheChanged())
		{
			startSaving(currentFileName, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.example.audioapp.extra.FROM_URI", key);
		bc.putExtra("com.example.audioapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(bc);
	}

	private boolean isCacheChanged()
	{
		// A strict comparison, so a change stamped in the same millisecond as the save start
		// counts as saved. Example: 200 > 200 is false.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the one created in onCreate. setOnlyAlertOnce stops each
			// progress update from alerting the user again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void saveCache(String name)
	{
		// Unlike saveCurrentCache, this saves whether or not anything has changed, always using
		// the current map under the given name.
		startSaving(name, currentCache);
	}

	private void addPendingDownload(String uri)
	{
		if (pendingDownloads == null)
		{
			// An ArraySet, so adding the same URI twice has no effect.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	final void loadFile(String name)
	{
		if (name == null || name.length() <= 0)
		{
			return;
		}

		// A repeat request for the file already loading is dropped until a loader reply clears
		// loadingFileName.
		if (name.equals(loadingFileName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioapp.extra.FILENAME", name);

		loadingFileName = name;
		startService(intent);

		// A queued file that is loaded here no longer needs to wait for the running save.
		if (name.equals(queuedFileName))
		{
			queuedFileName = "";
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Return our bridge object for interaction with the service
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come first, because every receiver registration below uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Create or get a reference to the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String id = "audio_cache";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(
				id,
				getString(R.string.audio_manager_notification_channel),
				importance);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY map so that item writes go to a map owned by
		// this service.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
		}

		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Reset together with the registration, so a new receiver never waits on a save
				// name left over from earlier.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no results arrive while the service is being torn
		// down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts the saver only when the cache has changed; that saver's reply is no longer
		// received, because its receiver is already gone.
		saveCurrentCache();

		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// Nulling the map makes every public accessor return its default from now on.
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM are accepted but do nothing.
		String action = intent.getAction();
		if (action.equals("com.example.audioapp.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE"))
		{
			String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			// An empty name falls back to the current file. If both are empty, startSaving returns
			// without saving.
			if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				name = currentFileName;
			}

			// The extra defaults to false, so a plain SAVE_CACHE saves unconditionally.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isCacheChanged())
			{
				saveCache(name);
			}
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE"))
		{
			String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				name = currentFileName;
			}
			loadFile(name);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			// Missing extras default to false and a null PendingIntent.
			boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
			enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			deleteCachedFile(uri);
		}

		// The system does not recreate the service with a null intent after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// all clients have unbound with unbindService()
		return true;
	}

	/**
	 * These setters forward to the current map and become no-ops after onDestroy.
	 */
	public final void setItemProgress(String uri, int pc)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(uri, pc);
		}
	}

	public final void setItemProgressStatus(String uri, int pc, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setProgressAndStatus(uri, pc, status);
		}
	}

	public final void setItemStatus(String uri, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(uri, status);
		}
	}

	public final void setItemFlag(String uri, boolean flag)
	{
		if (currentCache != null)
		{
			currentCache.setCached(uri, flag);
		}
	}

	final boolean isPending(String uri)
	{
		// Safe on a null URI and when no download is pending.
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	final void broadcastDownloaded(String uri, String filePath)
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		bc.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(bc);
	}

	final void broadcastCancelled(String name)
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.example.audioapp.extra.FILENAME", name);
		broadcastManager.sendBroadcast(bc);
	}

	final void broadcastDeleted(String uri, String filePath)
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		bc.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(bc);
	}

	final void broadcastLoaded(String name)
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.example.audioapp.extra.FILENAME", name);
		broadcastManager.sendBroadcast(bc);
	}

	final void broadcastError()
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries no message and an empty FILE extra, unlike broadcastErrorMessage.
		bc.putExtra("com.example.audioapp.extra.FILE", "");
		broadcastManager.sendBroadcast(bc);
	}

	final void broadcastErrorMessage(String name, String errorMessage)
	{
		Intent bc = new Intent();
		bc.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
		bc.putExtra("com.example.audioapp.extra.FILE", name);
		broadcastManager.sendBroadcast(bc);
	}

	public final void selectFile(String name)
	{
		// The name must not be null, because length() is called on it directly.
		if (name.length() <= 0)
		{
			return;
		}

		if (currentCache != null)
		{
			if (name.equals(currentFileName))
			{
				// already selected
				return;
			}
			// With no file selected yet, items added so far are merged into the selected file
			// rather than saved under an empty name.
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				setCurrentFile(name, true);
				return;
			}
			// The outgoing map is registered and saved under its own name before the switch.
			// Example: with current "a", selecting "b" saves "a", then makes a fresh map current
			// for "b".
			registerCache(currentFileName, currentCache);
			saveCache(currentFileName);
		}
		setCurrentFile(name, false);
	}

	public final boolean downloadFile(String uri)
	{
		// Downloads without overwrite or autoplay.
		return enqueueDownload(uri, false, false, null);
	}

	public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already pending returns true before any other check, so duplicate requests start
		// nothing.
		if (isPending(uri))
		{
			return true;
		}

		if (currentCache == null)
		{
			return false;
		}

		if (uri == null || uri.length() <= 0)
		{
			return false;
		}

		// If the item is flagged cached and its file exists, it is marked READY and
		// ALREADY_IN_CACHE is sent without downloading. If the flag is set but the file is gone,
		// the download goes ahead.
		if (!overwrite && currentCache.isCached(uri))
		{
			String filePath = currentCache.getFilePath(uri);
			File file = new File(filePath);
			if (file.exists())
			{
				currentCache.setStatus(uri, CacheItem.Status.READY);

				broadcastAlreadyInCache(uri, filePath);

				return true;
			}
		}

		if (!StorageUtils.isStorageAvailable())
		{
			return false;
		}

		// Setting QUEUED also stamps lastChangeTime through the status listener, which marks the
		// cache as needing a save.
		currentCache.setStatus(uri, CacheItem.Status.QUEUED);

		String path = currentCache.getDirectory();
		File file = new File(path);
		// The directory is created if needed; mkdirs returns false when it already exists, and
		// that result is not checked.
		file.mkdirs();

		String name = currentCache.createFileName(uri);
		// The file name is stored before getFilePath is called below, so TO_PATH resolves to the
		// new file.
		currentCache.setFileName(uri, name);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", currentCache.getFilePath(uri));
		intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
		// Tags the download with the current file, so the receiver can tell results that belong to
		// a file that has since been switched away from.
		intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

		ArrayList<String> unacceptableTypes = new ArrayList<>();
		// Responses of type text/html are listed as unacceptable to the downloader.
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		// The download is counted and the service enters the foreground before the downloader
		// starts.
		showForegroundNotification(notification);

		startService(intent);
		addPendingDownload(uri);
		return true;
	}

	/**
	 * Returns false for no map, an empty URI, unavailable storage or an item not cached. Otherwise
	 * returns true, including when the path is empty and nothing is done.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if (currentCache == null)
		{
			return false;
		}

		if (uri == null || uri.length() <= 0)
		{
			return false;
		}

		if (!StorageUtils.isStorageAvailable())
		{
			return false;
		}

		if (!currentCache.isCached(uri))
		{
			return false;
		}

		final String filePath = currentCache.getFilePath(uri);
		if (filePath == null || filePath.length() <= 0)
		{
			return true;
		}

		File file = new File(filePath);
		if (file.exists())
		{
			// Runs when the background delete finishes; only a successful delete clears the cached
			// flag and resets the status.
			DeleteFileTask.Listener listener = new DeleteFileTask.Listener()
			{
				@Override
				public final void onResult(boolean deleted)
				{
					if (deleted)
					{
						currentCache.setCached(uri, false);
						currentCache.setStatus(uri, CacheItem.Status.READY);

						broadcastDeleted(uri, filePath);
						return;
					}

					broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
				}
			};

			DeleteFileTask deleteFileAsyncTask = new DeleteFileTask(listener);
			deleteFileAsyncTask.execute(filePath);
			return true;
		}

		// The file is already gone, so only the item's state is reset, synchronously.
		currentCache.setCached(uri, false);
		currentCache.setStatus(uri, CacheItem.Status.READY);
		return true;
	}

	public final void cancelDownload(String uri)
	{
		if (currentCache == null)
		{
			return;
		}

		if (uri == null || uri.length() <= 0)
		{
			return;
		}

		CacheItem.Status status = currentCache.getStatus(uri);
		// Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
		// then updates the item through FileDownloaderReceiver.
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
		{
			Intent intent = new Intent(
				"com.example.audioapp.FileDownloader.action.CANCEL",
				null,
				getApplicationContext(),
				FileDownloader.class);
			intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
			intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	public final String getCacheDirectory()
	{
		// Each of these accessors returns an empty or false default once onDestroy has nulled the
		// map.
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	public final String getFileName(String uri)
	{
		return (currentCache != null) ? currentCache.getFileName(uri) : "";
	}

	public final String getFilePath(String uri)
	{
		return (currentCache != null) ? currentCache.getFilePath(uri) : "";
	}

	public final boolean isCached(String uri)
	{
		return (currentCache != null) ? currentCache.isCached(uri) : false;
	}

	public final boolean containsItem(String uri)
	{
		return (currentCache != null) ? currentCache.contains(uri) : false;
	}

	public final CacheItem getItem(String uri)
	{
		return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
	}

	public final void scheduleMergeAndDelete(String name)
	{
		// The name must not be null. Files flagged by markNotFound and the current file are
		// skipped.
		if (name.length() <= 0)
		{
			return;
		}

		boolean notFound = false;
		if (name.length() > 0)
		{
			SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null)
			{
				notFound = sp.getBoolean("notfound_" + name, false);
			}
		}
		if (notFound)
		{
			return;
		}

		if (name.equals(currentFileName))
		{
			return;
		}

		// No loadingFileName is set, so this load does not block loadFile. The LOADED handler
		// recognises the reply by the MERGE_AND_DELETE extra.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioapp.extra.FILENAME", name);
		intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);

		startService(intent);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String name = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// activeFile is true when the result is tagged with the current file; otherwise an
			// item is acted on only if the current map already contains its URI.
			boolean activeFile = (name != null && name.equals(currentFileName));
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					boolean cacheable = activeFile || currentCache.contains(uri);
					if (cacheable)
					{
						String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);

						// Adding the URI here means that later results count as tracked even for
						// downloads this instance did not enqueue.
						addPendingDownload(uri);

						Intent bc = new Intent();
						bc.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						bc.putExtra("com.example.audioapp.extra.FROM_URI", uri);
						bc.putExtra("com.example.audioapp.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(bc);
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					boolean cacheable = activeFile || currentCache.contains(uri);
					if (cacheable)
					{
						String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						currentCache.setCached(uri, true);
						currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException exception)
								{
								}
							}
						}

						// Computed before the URI is removed from pendingDownloads, because the
						// removal makes isPending false.
						boolean tracked = activeFile || isPending(uri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						// Only tracked downloads lower the count, so untracked results cannot end
						// the foreground state early.
						if (tracked)
						{
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// For a download tagged with another cache file, the updater service is asked
					// to mark it downloaded in that file. This happens even when the current map
					// also contains the URI.
					if (!activeFile)
					{
						// let the updater service mark the item as downloaded in the other cache file
						String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						if (name != null && name.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0)
						{
							Intent serviceIntent = new Intent(
								"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null)
							{
								// All original extras, autoplay included, are copied before the
								// explicit keys override them.
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", name);
							serviceIntent.putExtra("com.example.audioapp.extra.KEY", uri);
							serviceIntent.putExtra("com.example.audioapp.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}
			else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					boolean cacheable = activeFile || currentCache.contains(uri);
					if (!cacheable)
					{
						return;
					}

					long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

					String filename = "";
					if (path != null)
					{
						filename = path;
						// The text is the part after the last '/', or after '\\' if there is none.
						// Example: "/a/b/song.mp3" gives "song.mp3", and "song.mp3" stays whole.
						int idx = path.lastIndexOf('/');
						if (idx < 0)
						{
							idx = path.lastIndexOf('\\');
						}
						if (idx >= 0)
						{
							filename = path.substring(idx + 1);
						}
					}

					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Uses the foreground notification's id, so the existing notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					boolean cacheable = activeFile || currentCache.contains(uri);
					if (cacheable)
					{
						// A cancelled item is marked and counted down like a finished one, but it
						// is not flagged as cached.
						currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
						boolean tracked = activeFile || isPending(uri);

						if (tracked)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					boolean cacheable = activeFile || currentCache.contains(uri);
					if (cacheable)
					{
						currentCache.setStatus(uri, CacheItem.Status.ERROR);

						// The downloader's message is sent on when present; otherwise a
						// message-less error is broadcast.
						String error = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							Intent bc = new Intent();
							bc.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							bc.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
							broadcastManager.sendBroadcast(bc);
						}
						else
						{
							broadcastError();
						}

						boolean tracked = activeFile || isPending(uri);

						if (tracked)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Replies for any name other than the running save are ignored. The same check
				// guards CANCELLED and ERROR.
				if (name == null || !name.equals(savingFileName))
				{
					return;
				}

				// Changes made while the save ran stay newer than it, so they are saved again.
				lastSaveTime = saveStartTime;

				Intent bc = new Intent();
				bc.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra("com.example.audioapp.extra.FILENAME", name);
				broadcastManager.sendBroadcast(bc);

				// Cleared so that a new save of the same name can start; the queued file is loaded
				// only after this.
				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (name == null || !name.equals(savingFileName))
				{
					return;
				}

				// lastSaveTime is left unchanged, so the cache still counts as changed and will be
				// saved again.
				broadcastCancelled(name);

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (name == null || !name.equals(savingFileName))
				{
					return;
				}

				broadcastError();

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (name == null || name.length() <= 0)
				{
					return;
				}

				// In merge-and-delete mode, the loaded map takes in the current items, becomes
				// current under currentFileName, and its source file is deleted. The name is then
				// flagged and removed from the registry.
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					if (name == null || name.length() <= 0 || name.equals(currentFileName))
					{
						return;
					}

					AudioCacheMap loadedCache = getCache(name);
					if (loadedCache == null)
					{
						return;
					}

					// add active items to loaded cache
					loadedCache.deleteListener = deleteListener;
					loadedCache.statusListener = cacheStatusListener;

					if (loadedCache != currentCache && currentCache != null)
					{
						loadedCache.merge(currentCache);
					}

					currentCache = loadedCache;
					// Registered under the current file's name, not the loaded one, so the merged
					// items are saved with the current file. registerCache ignores an empty
					// currentFileName.
					registerCache(currentFileName, currentCache);

					// The merged file lives in the app's private files directory; the delete
					// result is not used.
					File file = getFileStreamPath(name);
					String filePath = file.getAbsolutePath();
					if (file.exists())
					{
						DeleteFileTask.Listener listener = new DeleteFileTask.Listener()
						{
							@Override
							public final void onResult(boolean deleted)
							{
							}
						};

						DeleteFileTask deleteFileAsyncTask = new DeleteFileTask(listener);
						deleteFileAsyncTask.execute(filePath);
					}

					markNotFound(AudioCacheService.this, name);

					if (name != null && name.length() > 0)
					{
						if (cacheMaps != null)
						{
							cacheMaps.remove(name);
						}
					}

					// Marks the merged content as changed, so the next saveCurrentCache writes it.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(name);

					return;
				}

				// A normal load is applied only while its file is still current. setCurrentFile
				// with merge then folds items added during loading into the loaded map.
				if (!name.equals(currentFileName))
				{
					return;
				}

				setCurrentFile(name, true);

				if (name.equals(queuedFileName))
				{
					queuedFileName = "";
				}

				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(name);
				loadingFileName = "";
			}
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Only the reply for the file currently loading is reported and clears
				// loadingFileName.
				if (name != null && name.equals(loadingFileName))
				{
					broadcastCancelled(name);
					loadingFileName = "";
				}
			}
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A merge source that does not exist is flagged, so scheduleMergeAndDelete
					// will not try it again.
					markNotFound(AudioCacheService.this, name);
				}
				else if (name != null && name.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// A failed merge load is neither flagged nor reported, so scheduleMergeAndDelete
				// may try it again later.
				if (mergeAndDelete)
				{
				}
				else if (name != null && name.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// SAVED means another cache file recorded the download. Autoplay fires from the copied
			// extras.
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.example.audioapp.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exception)
							{
							}
						}
					}

					// Only a URI still pending is counted down. The downloader receiver may
					// already have removed it, in which case only the broadcast is sent.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, filePath);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Cancelled or failed updates count down a pending download the same way as
					// SAVED, but send no DOWNLOADED broadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
