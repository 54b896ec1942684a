package com.Fendetix.familydevlive2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in a cache file other than the selected one. SET_DOWNLOADED marks KEY
 * as cached and DOWNLOADED, with PATH's file, in the cache file AUDIO_CACHE_FILENAME (its map when
 * one is registered, else what the file holds) and saves that file. It answers SAVED with the
 * request's extras (KEY, PATH and the autoplay ones), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}

		String name = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
		File file = getFileStreamPath(name);
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(name);
			if (cache == null)
			{
				cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				try
				{
					cache.load(file);
				}
				catch (FileNotFoundException e)
				{
					// A cache file that does not exist yet starts empty.
				}
			}

			cache.setFileName(key, new File(path).getName());
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.save(file);
			AudioCacheSaver.broadcast(this, "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED", intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Intent extras = new Intent();
			extras.putExtra("com.example.audioapp.extra.KEY", key);
			AudioCacheSaver.broadcast(this, "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR", extras);
		}
	}
}
