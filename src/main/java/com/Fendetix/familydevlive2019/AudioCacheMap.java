package com.Fendetix.familydevlive2019;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by the uri of their track, oldest first. Each item's
 * file lies in the cache directory on external storage. Past its capacity the map drops its
 * oldest item and deletes that item's file, if there is one.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String filePath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCacheInterface.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int capacity;
	private final Map<String,CacheItem> items = new LinkedHashMap<String,CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
		{
			if (size() <= capacity)
			{
				return false;
			}

			deleteFile(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private void deleteFile(final String key, CacheItem item)
	{
		final String filePath = getDirectory() + File.separator + item.fileName;
		if (item.fileName.length() <= 0 || !new File(filePath).exists())
		{
			return;
		}

		new DeleteFileTask(new DeleteFileTask.Listener()
		{
			@Override
			public final void onResult(boolean deleted)
			{
				if (deleteListener != null)
				{
					deleteListener.onDeleteResult(key, filePath, deleted);
				}
			}
		}).execute(filePath);
	}

	/**
	 * The item of the uri, added when the map does not hold it yet.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void reportStatus(String uri, CacheItem.Status status)
	{
		if (statusListener != null)
		{
			statusListener.setItemStatus(uri, status);
		}
	}

	public void setStatus(String uri, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(uri).status = status;
		}
		reportStatus(uri, status);
	}

	public synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	public void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
	{
		synchronized (this)
		{
			CacheItem item = item(uri);
			item.progress = progress;
			item.status = status;
		}
		reportStatus(uri, status);
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
	}

	public synchronized void setFileName(String uri, String fileName)
	{
		item(uri).fileName = fileName;
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public String getFileName(String uri)
	{
		return getItem(uri).fileName;
	}

	/**
	 * The path of the uri's file in the cache directory, or "" when it has no file name.
	 */
	public String getFilePath(String uri)
	{
		String fileName = getFileName(uri);
		return (fileName.length() > 0) ? getDirectory() + File.separator + fileName : "";
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A file name for the uri that keeps the last segment of its path readable, for example
	 * "1f2e3d4c_song.mp3" for "https://host/audio/song.mp3".
	 */
	public String createFileName(String uri)
	{
		String last = uri.substring(uri.lastIndexOf('/') + 1);
		int query = last.indexOf('?');
		if (query >= 0)
		{
			last = last.substring(0, query);
		}
		return Integer.toHexString(uri.hashCode()) + "_" + last.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Adds the other map's items, which replace those of the same uri.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String,CacheItem> copy;
		synchronized (other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			items.putAll(copy);
		}
	}

	public synchronized void save(File file) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			JSONArray array = new JSONArray();
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("key", entry.getKey())
					.put("fileName", item.fileName)
					.put("cached", item.cached)
					.put("status", item.status.name())
					.put("progress", item.progress));
			}
			out.write(array.toString().getBytes("UTF-8"));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Adds the items saved in the file.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public synchronized void load(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				CacheItem item = item(json.getString("key"));
				item.fileName = json.getString("fileName");
				item.cached = json.getBoolean("cached");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.progress = json.getInt("progress");
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
