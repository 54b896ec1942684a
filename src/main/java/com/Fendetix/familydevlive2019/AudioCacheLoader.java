package com.Fendetix.familydevlive2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it under
 * that name (see AudioCacheService.registerCache) and answers LOADED, FILE_NOT_FOUND or ERROR,
 * with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String name = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
			cache.load(getFileStreamPath(name));
			AudioCacheService.registerCache(name, cache);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		Intent extras = new Intent();
		extras.putExtra("com.example.audioapp.extra.FILENAME", name);
		extras.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
		AudioCacheSaver.broadcast(this, "com.example.audioapp.AudioCacheLoader.broadcast." + result, extras);
	}
}
