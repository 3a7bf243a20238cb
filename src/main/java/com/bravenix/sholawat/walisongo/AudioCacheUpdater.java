package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one: KEY
 * is marked cached at PATH in the map of AUDIO_CACHE_FILENAME, and that file is saved.
 */
public class AudioCacheUpdater
	extends IntentService
	{
	// Its own id, so leaving the foreground does not take another service's notification with it.
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
		{
		super("AudioCacheUpdater");
		}

	/**
	 * Started with startForegroundService, so it enters the foreground at once on the main thread
	 * rather than when the worker thread gets to the intent.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
		{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		final String key = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.KEY");
		final String path = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.PATH");
		final String fileName = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.AUDIO_CACHE_FILENAME");
		String action;
		do
			{
			// All three extras are needed. If any is missing, the request cancels without touching
			// a file.
			if (key == null || key.length() <= 0
				|| path == null || path.length() <= 0
				|| fileName == null || fileName.length() <= 0)
				{
				action = "com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.CANCELLED";
				break;
				}

			try
				{
				File file = getFileStreamPath(fileName);
				// The map registered under the name is preferred, so its newer entries are written
				// along with this change.
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				// A map not in memory is read from its file first, so the entries already there
				// are kept.
				if (map == null)
					{
					// A map built here is never registered, so only the file records the change.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					if (file.exists())
						map.read(file);
					}
				// Cached and path are set before the state, so a listener told DOWNLOADED finds
				// the file already recorded.
				map.setItemCached(key, true);
				map.setItemPath(key, path);
				map.setItemState(key, CacheItem.State.DOWNLOADED);
				// Written to the same file the map was read from.
				map.write(file);
				action = "com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.SAVED";
				}
				catch (IOException | IllegalArgumentException e)
				{
				// IllegalArgumentException comes from an unknown state name in the file being
				// read.
				action = "com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.ERROR";
				}
			}
		while (false);

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.bravenix.sholawat.walisongo.extra.KEY", key);
		reply.putExtra("com.bravenix.sholawat.walisongo.extra.PATH", path);
		// AUTOPLAY and its intent pass through unchanged, so the receiver gets them with the
		// result.
		reply.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY",
				intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY", false));
		Parcelable autoPlayIntent
				= intent.getParcelableExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT");
		// Added only when present, so the reply lacks the extra rather than holding null.
		if (autoPlayIntent != null)
			reply.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT", autoPlayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
	}
