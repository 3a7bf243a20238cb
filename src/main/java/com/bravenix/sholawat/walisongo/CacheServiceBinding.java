package com.bravenix.sholawat.walisongo;

/**
 * What a bound client may ask of the cache service. Every call answers from the service's current
 * map.
 */
public interface CacheServiceBinding
	{
	boolean hasItem(String key);

	boolean isItemReady(String key);

	CacheItem getCacheItem(String key);

	String getItemPath(String key);

	String getItemFileName(String key);

	void setItemCached(String key,
			boolean cached);

	void setItemState(String key,
			CacheItem.State state);

	void setItemSize(String key,
			int size);

	/**
	 * Sets the size and the state in one call.
	 */
	void setItemSizeAndState(String key,
			int size,
			CacheItem.State state);

	boolean deleteCache(String key);
	}
