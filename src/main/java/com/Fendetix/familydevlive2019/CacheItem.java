package com.Fendetix.familydevlive2019;

/**
 * One entry of an audio cache map: the name of its file in the cache directory, whether that file
 * holds the downloaded track, and the state of its download.
 */
public class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String fileName = "";
	public boolean cached;
	public Status status = Status.READY;
	/**
	 * Download progress in percent.
	 */
	public int progress;

	/**
	 * An entry for a uri that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
