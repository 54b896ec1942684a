package com.Fendetix.familydevlive2019;

/**
 * The audio cache as seen by those that follow its items.
 */
public interface AudioCacheInterface
{
	interface StatusListener
	{
		void setItemStatus(String key, CacheItem.Status status);
	}
}
