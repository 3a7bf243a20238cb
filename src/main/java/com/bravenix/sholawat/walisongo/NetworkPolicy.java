package com.bravenix.sholawat.walisongo;

/**
 * The switch the cache consults before it downloads. Nothing in the app turns it off yet, so it
 * starts on.
 */
final class NetworkPolicy
	{
	/**
	 * volatile so a change made on one thread is seen by downloads on another.
	 */
	static volatile boolean enabled = true;

	static boolean isAllowed()
		{
		return enabled;
		}

	static boolean canDownload()
		{
		return enabled;
		}
	}
