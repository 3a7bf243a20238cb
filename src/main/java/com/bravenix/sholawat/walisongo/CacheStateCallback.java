package com.bravenix.sholawat.walisongo;

/**
 * Told of every state set on an item of an AudioCacheMap.
 */
public interface CacheStateCallback
	{
	/**
	 * newState is the state just set on the item under key.
	 */
	void onStateChanged(String key,
			CacheItem.State newState);
	}
