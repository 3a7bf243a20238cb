package com.bravenix.sholawat.walisongo;

/**
 * One entry of an AudioCacheMap. fileName is the name inside the map's directory, so the whole
 * cache can be found again from the directory alone.
 */
public class CacheItem
	{
	public enum State
		{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
		}

	public boolean cached;
	/**
	 * Empty rather than null until a file name is set.
	 */
	public String fileName = "";
	public State state = State.NONE;
	public int size;
	/**
	 * Where playback resumes, in milliseconds.
	 */
	public int position;

	/**
	 * Stands in for a key the map does not hold, so callers can read its fields without a null
	 * check.
	 */
	public static CacheItem empty()
		{
		return new CacheItem();
		}
	}
