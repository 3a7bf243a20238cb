package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the file of that name in the app's files.
 */
public class AudioCacheSaver
	extends IntentService
	{
	// Its own id, so leaving the foreground does not take the download notification with it.
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
		{
		super("AudioCacheSaver");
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
		startForeground(NOTIFICATION_ID, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
		}

	/**
	 * What the saver and the updater show while they write a cache file.
	 */
	static Notification savingNotification(Context context)
		{
		// On Android 8 and later the "audio_cache" channel must already exist, since
		// startForeground fails with an unknown channel.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		final String fileName = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
		// No map under the name means there is nothing to save, which is not an error.
		String action = "com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.CANCELLED";
		// write holds the map's lock for the whole file, so the service cannot change the map
		// mid-write.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map != null)
			{
			try
				{
				// The file sits in the app's private files, under the name the loader reads back.
				map.write(getFileStreamPath(fileName));
				action = "com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.SAVED";
				}
				catch (IOException e)
				{
				action = "com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.ERROR";
				}
			}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);
		// The file name goes back on every outcome, including CANCELLED.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
	}
