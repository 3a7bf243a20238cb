package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the file FILENAME from the app's files into a new map and registers it under that name,
 * where the cache service picks it up when LOADED arrives.
 */
public class AudioCacheLoader
	extends IntentService
	{
	public AudioCacheLoader()
		{
		super("AudioCacheLoader");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		final String fileName = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
		String action;
		do
			{
			// Without a name there is nothing to load, which is not an error.
			if (fileName == null || fileName.length() <= 0)
				{
				action = "com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.CANCELLED";
				break;
				}

			File file = getFileStreamPath(fileName);
			if (! file.exists())
				{
				action = "com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
				break;
				}

			// Reading more entries than the default size drops the oldest ones and deletes their
			// files. No listener hears of it.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try
				{
				map.read(file);
				// The map is registered only after a full read, so a damaged file registers
				// nothing.
				AudioCacheService.putCacheMap(fileName, map);
				action = "com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.LOADED";
				}
				catch (IOException | IllegalArgumentException e)
				{
				action = "com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.ERROR";
				}
			}
		while (false);

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The name and MERGE_AND_DELETE go back on every outcome, so the receiver can tell which
		// load this answers. MERGE_AND_DELETE defaults to false.
		reply.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);
		reply.putExtra("com.bravenix.sholawat.walisongo.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
	}
