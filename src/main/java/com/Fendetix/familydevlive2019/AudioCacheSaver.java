package com.Fendetix.familydevlive2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (see AudioCacheService.registerCache) to the file
 * of that name in the app's private files, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the services that AudioCacheService starts in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.saving_audio_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOnlyAlertOnce(true)
			.build();
	}

	static void broadcast(Context context, String action, Intent extras)
	{
		Intent bc = new Intent(action);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(bc);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so the service must enter the foreground at once.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(name);
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				cache.save(getFileStreamPath(name));
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		Intent extras = new Intent();
		extras.putExtra("com.example.audioapp.extra.FILENAME", name);
		broadcast(this, "com.example.audioapp.AudioCacheSaver.broadcast." + result, extras);
	}
}
