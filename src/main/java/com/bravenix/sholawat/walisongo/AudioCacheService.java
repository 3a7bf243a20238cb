/*
 * Runs an Android service, both bound and started, that owns the in-memory audio cache map for the
 * current cache file. It coordinates helper services that download audio, save and load maps, and
 * record downloads made for other cache files. Commands arrive through onStartCommand actions or
 * the binder. Helper results come back as local broadcasts, which four inner receivers turn into
 * item state changes and AudioCache.* broadcasts for the rest of the app. A static registry keyed
 * by cache file name passes maps to and from the saver and loader. A count of active downloads
 * keeps the service in the foreground; when it reaches zero, the map is saved if anything changed
 * since the last save.
 */
package com.bravenix.sholawat.walisongo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceBinding so bound callers can query and change items; each of those calls
 * goes to cacheMap and returns a neutral value when it is null.
 */
public class AudioCacheService
	extends Service
	implements CacheServiceBinding
	{
	/**
	 * Private SharedPreferences file that holds only the not-found markers written by markNotFound
	 * and read by hasNotFoundMarker.
	 */
	private static final String PREFS_NAME			= "AudioCacheService";
	/**
	 * Prefix of each marker key, so a cache file named "a.dat" is marked under "notfound_a.dat".
	 */
	private static final String NOTFOUND_PREFIX	= "notfound_";

	/**
	 * Optional second receiver of item state changes; itemStateListener broadcasts first and then
	 * forwards to it when it is set.
	 */
	private CacheStateCallback stateListener;

	/**
	 * Name of the cache file whose map is cacheMap. loadCache sets it, and it is the fallback for
	 * SAVE_CACHE and LOAD_CACHE without a FILENAME extra. Downloads are stamped with it so their
	 * broadcasts can be matched back.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in flight, or empty. startSaving refuses a second save of the same name
	 * until the saver receiver clears this on SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;
	/**
	 * Same guard for loads: startLoading sets it, and it is cleared when the loader reports
	 * LOADED, CANCELLED, not found or an error for that name.
	 */
	private String loadingFileName;
	/**
	 * A load waiting for the current save to finish; each saver outcome starts it and then clears
	 * it.
	 */
	private String pendingLoadFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * In-process broadcast channel, used both to hear the helper services and to announce results.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Reports deletions made by the map itself: success becomes a DELETED broadcast and failure an
	 * ERROR broadcast with a readable message.
	 */
	private AudioCacheMap.FileDeleteListener mapListener =
			new AudioCacheMap.FileDeleteListener()
		{
			@Override
			public final void onFileDeleted(String key, String path, boolean success)
			{
				if (success)
					AudioCacheService.this.broadcastDeleted(key, path);
				else
					AudioCacheService.this.broadcastErrorMessage(key,
							AudioCacheService.this.getString(
							R.string.unable_to_delete_file, path));
			}
		};

	/**
	 * Created as a field so bound calls work before any load. It is declared after mapListener, so
	 * that listener is already set when this initializer runs. The item state listener is attached
	 * in onCreate.
	 */
	AudioCacheMap cacheMap
			= new AudioCacheMap(getDefaultCacheSize(), mapListener);
	/**
	 * Static, so maps outlive a service instance and can be exchanged by file name with the saver
	 * and loader services instead of travelling in intents.
	 */
	private static Map<String, AudioCacheMap> cacheInstances;

	/**
	 * Time of the last SAVED result for the file being saved; hasChangedSinceSave compares
	 * lastActivityTime against it.
	 */
	private long lastSavedTime;

	/**
	 * Stamped on each item state change and each completed load, which marks the map as dirty.
	 */
	private long lastActivityTime;
	/**
	 * Foreground holds taken by showForegroundNotification and not yet given back; never left
	 * below zero.
	 */
	private int activeDownloadCount;

	/**
	 * Keys of downloads this service is waiting on. It is null rather than empty when there are
	 * none, so a check is a null test plus contains.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
		{
		return 1024;
		}

	/**
	 * The increment and startForeground go together, and each completion path calls
	 * releaseForegroundNotification once.
	 * Calling startForeground again with the same id only replaces the notification.
	 */
	private void showForegroundNotification(Notification notification)
		{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
		}

	/**
	 * Gives back one hold. When the last hold goes, the count is clamped at zero so an extra
	 * release cannot make it negative and upset later pairings. The map is then saved if it
	 * changed, and the notification is removed together with foreground state. Example: two
	 * running downloads give a count of 2; the first to finish leaves 1 and keeps the
	 * notification, and the second reaches 0 and triggers the save.
	 */
	private void releaseForegroundNotification()
		{
		activeDownloadCount--;
		if (activeDownloadCount <= 0)
			{
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
			}
		}

	/**
	 * Registers map under fileName, or removes the entry when map is null; a null or empty name is
	 * ignored. The registry is created on first use.
	 */
	public static void putCacheMap(String fileName,
			AudioCacheMap map)
		{
		if (fileName != null && fileName.length() > 0)
			{
			if (cacheInstances == null)
				cacheInstances
						= new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheInstances != null)
				{
				if (map != null)
					cacheInstances.put(fileName, map);
				else
					cacheInstances.remove(fileName);
				}
			}
		}

	/**
	 * True only when markNotFound recorded fileName earlier; an empty name, missing prefs or a
	 * missing key all give false.
	 */
	static boolean hasNotFoundMarker(Context context,
			String fileName)
		{
		boolean result = false;
		do
			{
			if (fileName.length() <= 0)
				break;

			SharedPreferences prefs
					= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs == null)
				break;

			result = prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
			}
		while (false);

		return result;
		}

	/**
	 * Hands the map to the saver service through the registry, with the file name as the only
	 * extra, and records that name as the save in flight. Requests with no name, no map, or a name
	 * already being saved are dropped silently.
	 */
	private void startSaving(String fileName,
			AudioCacheMap map)
		{
		if (fileName != null && fileName.length() > 0
			&& map != null
			&& !fileName.equals(savingFileName))
			{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			putCacheMap(fileName, map);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);
			this.savingFileName = fileName;

			ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}

	/**
	 * Looks up a map in the static registry. Returns null when the name is empty, nothing was ever
	 * registered, or no map is stored under that name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
		{
		AudioCacheMap result = null;
		do
			{
			if (fileName != null && fileName.length() > 0 && cacheInstances != null)
				{
				result = cacheInstances.get(fileName);
				break;
				}
			}
		while (false);
		return result;
		}

	/**
	 * Persists a marker so hasNotFoundMarker returns true for fileName from now on. apply()
	 * updates the in-memory prefs at once and writes to disk in the background.
	 */
	private static void markNotFound(Context context,
			String fileName)
		{
		do
			{
			if (fileName == null || fileName.length() <= 0)
				break;

			SharedPreferences prefs
					= context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs == null)
				break;

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
				editor.apply();
				}
			}
		while (false);
		}

	/**
	 * Called when the last download finishes and on destroy, so a dirty map is written under the
	 * current file name without an explicit SAVE_CACHE.
	 */
	private void saveIfChanged()
		{
		if (hasChangedSinceSave())
			{
			startSaving(currentFileName, cacheMap);
			}
		}

	/**
	 * Tells listeners that a requested download was skipped because the file for key already
	 * exists at path.
	 */
	private void broadcastAlreadyInCache(String key,
			String path)
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI",
				key);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH",
				path);

		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * Each bind gets a new binder holding this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
		{
		return new AudioServiceBinder<AudioCacheService>(this);
		}

	@Override
	public void onCreate()
		{
		super.onCreate();

		// Must be set before any receiver is registered or any broadcast is sent below.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager
			= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The channel id matches the one getNotificationBuilder uses; on O and later, a
		// notification posted to a missing channel is not shown. Low importance, with lights,
		// vibration and badge off, keeps the frequent progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
			}

		// Replaces a null map or the AudioCacheMap.EMPTY sentinel with a fresh map, so the service
		// starts with one it can write to.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);

		// Attached here because itemStateListener is declared after cacheMap and is still null
		// when the field initializer creates the map.
		cacheMap.stateListener = itemStateListener;

		// Each receiver is registered only when absent, so it is never registered twice; onDestroy
		// unregisters each one and sets it back to null.
		if (downloaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}

		if (saverReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset together with the registration, so a stale name cannot block the first
				// save.
				savingFileName = "";
				}
			}

		if (loaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
				}
			}

		if (updaterReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	/**
	 * Hears the updater service, which records downloads into other cache files. A foreground hold
	 * is released here only for keys still in pendingDownloads. That happens when the DOWNLOADED
	 * handler did not act on the current map and so left the key pending; otherwise that handler
	 * has already released the hold.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context,
				Intent intent)
			{
			final String action = intent.getAction();
			if ("com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.SAVED"
					.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.KEY");
				if (key != null && key.length() > 0)
					{
					final String path = intent
							.getStringExtra("com.bravenix.sholawat.walisongo.extra.PATH");

					final boolean autoPlay = intent
							.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY", false);
					// Starts playback for the caller if the request asked for it; a cancelled
					// PendingIntent is ignored.
					if (autoPlay)
						{
						final PendingIntent autoPlayIntent
								= intent.getParcelableExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
							{
							try
								{
								autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

					// Checked before the key is removed, because after removal the check would
					// always be false.
					final boolean clearNotification = isPendingDownload(key);
					if (clearNotification)
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						// Unlike CANCELLED and ERROR below, a successful update is announced as
						// DOWNLOADED whether or not the key was pending.
						broadcastDownloaded(key, path);

						releaseForegroundNotification();
						}
					else
						{
						broadcastDownloaded(key, path);
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.KEY");
				if (key != null && key.length() > 0)
					{
					final boolean clearNotification = isPendingDownload(key);
					if (clearNotification)
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}

						releaseForegroundNotification();
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheUpdater.broadcast.ERROR"
					.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.KEY");
				if (key != null && key.length() > 0)
					{
					final boolean clearNotification = isPendingDownload(key);
					if (clearNotification)
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}

						releaseForegroundNotification();
						}
					}
				}
			}
		}

	/**
	 * Hears FileDownloader events. An event is applied when it carries the current cache file
	 * name, or when the current map reports the key through isItemReady; other events are ignored.
	 * The exception is a finished download for another file, which is handed to the updater
	 * service.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context,
				Intent intent)
			{
			final String action = intent.getAction();
			final String fileName
				= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.AUDIO_CACHE_FILENAME");
			// Compares against the name stamped by enqueueDownload when the request was made, so a
			// download that outlives a switch to another cache file counts as foreign.
			final boolean isCurrent
				= (fileName != null && fileName
					.equals(currentFileName));

			if ("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADING"
				.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
				if (key != null && key.length() > 0
					&& (isCurrent || cacheMap.isItemReady(key)))
					{
					String path = intent
							.getStringExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH");

					cacheMap.setItemState(key, CacheItem.State.DOWNLOADING);

					// Adding again is harmless because the set ignores duplicates, and it makes
					// sure the finishing event finds the key pending.
					addPendingDownload(key);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI",
							key);
					broadcastIntent.putExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH",
							path);

					broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			if ("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADED"
				.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
				if (key != null && key.length() > 0)
					{
					// Uses the same admission test as the other actions, kept in a variable
					// because the updater hand-off below also runs for events that fail it.
					final boolean actForCurrent
						= isCurrent || cacheMap.isItemReady(key);
					if (actForCurrent)
						{
						String path = intent
								.getStringExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH");

						cacheMap.setItemCached(key, true);
						cacheMap.setItemState(key, CacheItem.State.DOWNLOADED);

						boolean autoPlay = intent
								.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY", false);
						if (autoPlay)
							{
							PendingIntent autoPlayIntent = intent
								.getParcelableExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
								{
								try
									{
									autoPlayIntent.send();
									}
									catch (PendingIntent.CanceledException e)
									{
									}
								}
							}

						// Computed before the key is removed just below; a current-file download
						// releases its hold even if it was never recorded as pending.
						final boolean clearNotification
							= (isCurrent || isPendingDownload(key));

						// Removed even when no release follows, so a later updater SAVED for this
						// key does not release a second time.
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}

						broadcastDownloaded(key, path);

						if (clearNotification)
							{
							releaseForegroundNotification();
							}
						}

					// Downloads for another cache file are recorded by the updater service
					if (! isCurrent)
						{
						String path = intent
								.getStringExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH");
						// The hand-off is skipped without a cache file name or a target path.
						if (fileName != null && ! fileName.isEmpty()
								&& path != null && ! path.isEmpty())
							{
							Intent service = new Intent("com.bravenix.sholawat.walisongo.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first. The three updater extras are set afterwards, so they
							// replace any extra with the same name.
							if (intent != null)
								service.putExtras(intent.getExtras());

							service.putExtra("com.bravenix.sholawat.walisongo.extra.AUDIO_CACHE_FILENAME",
									fileName);
							service.putExtra("com.bravenix.sholawat.walisongo.extra.KEY", key);
							service.putExtra("com.bravenix.sholawat.walisongo.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, service);
							}
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.PROGRESS"
				.equals(action))
				{
				final String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
				if (key != null && key.length() > 0
					&& (isCurrent || cacheMap.isItemReady(key)))
					{
					final long bytesRead = intent
							.getLongExtra("com.bravenix.sholawat.walisongo.extra.PROGRESS_BYTES", 0);
					final long bytesTotal = intent
							.getLongExtra("com.bravenix.sholawat.walisongo.extra.TOTAL_BYTES", 0);
					String fileNameText = intent
							.getStringExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH");
					fileNameText = (fileNameText == null)
							? ""
							: fileNameText;
					// Shows only the last path segment: "/data/audio/track.mp3" becomes
					// "track.mp3". A backslash is tried only when there is no forward slash.
					if (! fileNameText.isEmpty())
						{
						int slashIndex = fileNameText.lastIndexOf('/');
						if (slashIndex < 0)
							slashIndex = fileNameText.lastIndexOf('\\');
						if (slashIndex >= 0)
							fileNameText = fileNameText.substring(slashIndex + 1);
						}

					// Reuses the shared builder, so the text and progress set here stay on it
					// until the next update. Posting under the foreground id replaces the
					// notification shown by startForeground.
					Notification notification
						= getNotificationBuilder()
								.setContentText(fileNameText)
								.setProgress((int)bytesTotal,
										(int)bytesRead, false)
								.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			else if ("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.CANCELLED"
				.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
				if (key != null && key.length() > 0
					&& (isCurrent || cacheMap.isItemReady(key)))
					{
					// The state change fires itemStateListener, which sends the STATUS_CHANGE
					// broadcast; no separate cancel broadcast is sent.
					cacheMap.setItemState(key, CacheItem.State.CANCELLED);
					final boolean clearNotification
						= (isCurrent || isPendingDownload(key));
					if (clearNotification)
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}

						releaseForegroundNotification();
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.ERROR"
				.equals(action))
				{
				String key = intent
						.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
				if (key != null && key.length() > 0
					&& (isCurrent || cacheMap.isItemReady(key)))
					{
					cacheMap.setItemState(key, CacheItem.State.ERROR);

					String errorMessage = intent
							.getStringExtra("com.bravenix.sholawat.walisongo.extra.ERROR_MESSAGE");
					// A downloader message travels in the FILE extra of the service's ERROR
					// broadcast; without a message, broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0)
						{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.bravenix.sholawat.walisongo.extra.FILE", errorMessage);

						broadcastManager.sendBroadcast(broadcastIntent);
						}
					else
						AudioCacheService.this.broadcastError();

					final boolean clearNotification
						= (isCurrent || isPendingDownload(key));

					if (clearNotification)
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}

						releaseForegroundNotification();
						}
					}
				}
			}
		}

	/**
	 * Hears the saver service. Results for any name other than savingFileName are ignored, so a
	 * stale result cannot clear the guard of a newer save.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context,
				Intent intent)
			{
			final String action = intent.getAction();
			if ("com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String fileName
					= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
					{
					// Stamped on completion, which makes hasChangedSinceSave false until the next
					// state change or load.
					lastSavedTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Clearing the guard first lets a later save of the same name start; then any
					// load that was waiting for this save is started.
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
						{
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String fileName
					= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
					{
					broadcastCancelled(fileName);

					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
						{
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String fileName
					= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
					{
					broadcastError();

					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
						{
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
						}
					}
				}
			}
		}

	/**
	 * Hears the loader service; after LOADED, this handler takes the loaded map from the registry
	 * under that file name. A MERGE_AND_DELETE result folds a different file into the current map.
	 * A plain result is adopted only for the current or the requested file.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
		{

		@Override
		public void onReceive(Context context,
				Intent intent)
			{
			final String action = intent.getAction();
			if ("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.LOADED"
					.equals(action))
				{
				final String fileName
						= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
				do
					{
					if (fileName == null || fileName.length() <= 0)
						break;

					final boolean mergeAndDelete
							= intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
						{
						// Merge the loaded map into the current one, then drop its file
						do
							{
							// A file is never merged into itself.
							if (fileName.equals(currentFileName))
								break;

							AudioCacheMap sourceMap = AudioCacheService.getCacheMap(fileName);
							if (sourceMap == null)
								break;

							// The listeners move to the adopted map, so its deletions and state
							// changes keep reaching this service.
							sourceMap.deleteListener = mapListener;
							sourceMap.stateListener = itemStateListener;
							// mergeFrom is called on the loaded map with the current map as its
							// argument, and the loaded map then becomes current. The reference
							// check avoids merging a map with itself.
							if (sourceMap != cacheMap && cacheMap != null)
								sourceMap.mergeFrom(cacheMap);
							cacheMap = sourceMap;
							// Registered under the current name, because a merge does not change
							// currentFileName.
							AudioCacheService.putCacheMap(currentFileName, cacheMap);

							// The merged file is deleted in the background, and the callback
							// ignores the result.
							File cacheFile = getFileStreamPath(fileName);
							final String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists())
								{
								new FileDeleteTask(
									new FileDeleteTask.FileDeleteCallback()
										{
										@Override public final void onDeleted(boolean deleted)
											{
											}
										})
									.execute(path);
								}

							// After this, hasNotFoundMarker returns true for the merged name, and
							// its registry entry is dropped below.
							AudioCacheService.markNotFound(AudioCacheService.this, fileName);
							do
								{
								if (cacheInstances == null)
									break;

								cacheInstances.remove(fileName);
								}
							while (false);

							// Counts as activity, so the next saveIfChanged writes the merged map.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							}
						while (false);
						}
					else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName))
						{
						// For the current file, loadCache merges the map that was current into the
						// loaded map before adopting it; another requested file is adopted as read.
						loadCache(fileName, fileName.equals(currentFileName));
						if (fileName.equals(pendingLoadFileName))
							pendingLoadFileName = "";

						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

						// Cleared only after loadCache runs, so if loadCache calls startLoading
						// for this same name, the loadingFileName guard skips that call.
						loadingFileName = "";
						}
					}
				while (false);
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action))
				{
				String fileName
						= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
					{
					broadcastCancelled(fileName);
					loadingFileName = "";
					}
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action))
				{
				String fileName
						= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");

				final boolean mergeAndDelete
						= intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is only recorded with a marker; no error is
				// broadcast and the current map stays as it is.
				if (mergeAndDelete)
					{
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
					}
				else
					{
					if (fileName != null && fileName.equals(loadingFileName))
						{
						broadcastError();
						loadingFileName = "";
						}
					}
				}
			else if ("com.bravenix.sholawat.walisongo.AudioCacheLoader.broadcast.ERROR"
					.equals(action))
				{
				String fileName
						= intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");

				final boolean mergeAndDelete
						= intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are ignored; only a failed requested load is reported.
				if (! mergeAndDelete)
					{
					if (fileName != null && fileName.equals(loadingFileName))
						{
						broadcastError();
						loadingFileName = "";
						}
					}
				}
			}
		}

	/**
	 * Unregisters every receiver before saving and dropping the map, so no later helper broadcast
	 * reaches a receiver once cacheMap is null.
	 */
	@Override
	public void onDestroy()
		{
		if (downloaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}
		if (saverReceiver != null)
			{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
			}
		if (loaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
			}
		if (updaterReceiver != null)
			{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}

		// Runs before cacheMap is cleared, because startSaving needs the map; the map then stays
		// reachable through the registry for the saver.
		saveIfChanged();

		// Detaching the listeners stops a map that stays in the registry from calling back into
		// this destroyed instance.
		if (cacheMap != null)
			{
			cacheMap.stateListener = null;
			cacheMap.deleteListener = null;
			}
		cacheMap = null;

		super.onDestroy();
		}

	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}

	/**
	 * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless new
	 * start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
		{
		final String action = intent.getAction();
		if (action.equals("com.bravenix.sholawat.walisongo.AudioCache.action.START"))
			{
			}

		else if (action.equals("com.bravenix.sholawat.walisongo.AudioCache.action.SAVE_CACHE"))
			{
			// Without a FILENAME extra the current file is saved; if that name is empty too,
			// startSaving ignores the request.
			String fileName = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				{
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
				}

			// With ONLY_IF_CHANGED, the save is skipped unless a state change or a load happened
			// after the last completed save.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.ONLY_IF_CHANGED", false);
			if (! onlyIfChanged || hasChangedSinceSave())
				{
				startSave(fileName);
				}
			}

		else if (action.equals("com.bravenix.sholawat.walisongo.AudioCache.action.LOAD_CACHE"))
			{
			String fileName = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				{
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
				}

			startLoading(fileName);
			}

		else if (action.equals("com.bravenix.sholawat.walisongo.AudioCache.action.SET_ITEM"))
			{
			}

		else if (action.equals("com.bravenix.sholawat.walisongo.AudioCache.action.DOWNLOAD"))
			{
			String key = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT");

			// The extras map directly onto enqueueDownload; a missing AUTOPLAY_INTENT arrives as
			// null and is simply not forwarded.
			enqueueDownload(key, overwrite, autoPlay, autoPlayIntent);
			}

		else if (action.equals("com.bravenix.sholawat.walisongo.AudioCache.action.DELETE"))
			{
			String key = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
			AudioCacheService.this.deleteCache(key);
			}

		return Service.START_NOT_STICKY;
		}

	@Override
	public void onTaskRemoved(Intent removedTask)
		{

		super.onTaskRemoved(removedTask);
		}

	/**
	 * Built once and shared by every notification. Callers set text and progress on it before each
	 * build, so values from one build carry into the next unless they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if (notificationBuilder == null)
			{
			notificationBuilder
				= new NotificationCompat.Builder(getApplicationContext(),
						"audio_cache")
						.setContentTitle(getString(R.string.status_downloading))
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false)
				;
			}
		return notificationBuilder;
		}

	@Override
	public boolean onUnbind(Intent intent)
		{
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
		}

	/**
	 * Creates the set on demand; the removal code sets it back to null when it empties.
	 */
	private void addPendingDownload(String key)
		{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
		}

	final void startSave(String fileName)
		{
		startSaving(fileName, cacheMap);
		}

	/**
	 * Requests a load unless the name is empty or already loading; the result comes back to
	 * AudioCacheLoaderReceiver. A waiting load of the same name is covered by this request, so it
	 * is cleared.
	 */
	final void startLoading(String fileName)
		{
		if (fileName != null && fileName.length() > 0
			&& ! fileName.equals(loadingFileName))
			{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);

			this.loadingFileName = fileName;

			startService(intent);
			if (fileName.equals(pendingLoadFileName))
				pendingLoadFileName = "";
			}
		}

	/**
	 * Returns an empty string when cacheMap is null, which is the state after onDestroy.
	 */
	public final String getCacheDirectory()
		{
		String result = "";
		do
			{
			if (cacheMap == null)
				break;
			result = cacheMap.getDirectory();
			}
		while (false);
		return result;
		}

	@Override
	public final boolean hasItem(String key)
		{
		boolean result = false;
		do
			{
			if (cacheMap == null)
				break;
			result = cacheMap.hasItem(key);
			}
		while (false);
		return result;
		}

	@Override
	public final boolean isItemReady(String key)
		{
		boolean result = false;
		do
			{
			if (cacheMap == null)
				break;
			result = cacheMap.isItemReady(key);
			}
		while (false);
		return result;
		}

	@Override
	public final CacheItem getCacheItem(String key)
		{
		CacheItem result = null;
		do
			{
			// Without a map, the result is CacheItem.empty() rather than null.
			if (cacheMap == null)
				{
				result = CacheItem.empty();
				break;
				}
			result = cacheMap.getItem(key);
			}
		while (false);
		return result;
		}

	@Override
	public final String getItemPath(String key)
		{
		String result = "";
		do
			{
			if (cacheMap == null)
				break;
			result = cacheMap.getItemPath(key);
			}
		while (false);
		return result;
		}

	@Override
	public final String getItemFileName(String key)
		{
		String result = "";
		do
			{
			if (cacheMap == null)
				break;
			result = cacheMap.getItemFileName(key);
			}
		while (false);
		return result;
		}

	@Override
	public final void setItemCached(String key,
			boolean cached)
		{
		do
			{
			if (cacheMap == null)
				break;
			cacheMap.setItemCached(key, cached);
			}
		while (false);
		}

	@Override
	public final void setItemState(String key,
			CacheItem.State state)
		{
		do
			{
			if (cacheMap == null)
				break;
			cacheMap.setItemState(key, state);
			}
		while (false);
		}

	@Override
	public final void setItemSize(String key,
			int size)
		{
		do
			{
			if (cacheMap == null)
				break;
			cacheMap.setItemSize(key, size);
			}
		while (false);
		}

	@Override
	public final void setItemSizeAndState(String key,
			int size,
			CacheItem.State state)
		{
		do
			{
			if (cacheMap == null)
				break;
			cacheMap.setItemSizeAndState(key, size, state);
			}
		while (false);
		}

	/**
	 * Kept on the map's item, so the position is saved with the cache.
	 */
	public final void setPlaybackPosition(String uri,
			int position)
		{
		do
			{
			if (cacheMap == null)
				break;
			cacheMap.setItemPosition(uri, position);
			}
		while (false);
		}

	/**
	 * All AudioCache.* broadcasts carry CATEGORY_DEFAULT and go through the local manager, so only
	 * receivers in this process with matching filters see them.
	 */
	final void broadcastDeleted(String key,
			String path)
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI", key);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastDownloaded(String key,
			String path)
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI", key);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastLoaded(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastCancelled(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * Generic error with an empty FILE extra, used when neither a message nor a key is known.
	 */
	final void broadcastError()
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * Error that carries both the key or file it concerns and a readable message.
	 */
	final void broadcastErrorMessage(String file,
			String errorMessage)
		{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * False for a null key or when no download is pending.
	 */
	final boolean isPendingDownload(String key)
		{
		return (pendingDownloads != null && key != null)
			&& pendingDownloads.contains(key);
		}

	/**
	 * Plain download that keeps an existing cached file and does not autoplay.
	 */
	public final boolean download(String key)
		{
		return enqueueDownload(key, false, false, null);
		}

	/**
	 * Returns true when the key is already queued, already on disk, or newly queued. Returns false
	 * for a missing map or key, or when NetworkPolicy disallows the download. A foreground hold is
	 * taken before the checks and kept only when the key ends up pending.
	 */
	public final boolean enqueueDownload(String key,
			boolean overWrite,
			boolean autoPlay,
			PendingIntent autoPlayIntent)
		{
		boolean result = false;
		do
			{
			// A second request for a pending key returns before any hold is taken, so one download
			// never holds two.
			if (isPendingDownload(key))
				{
				result = true;
				break;
				}

			Notification notification
					= getNotificationBuilder()
					.setContentText("")
					.build();

			showForegroundNotification(notification);

			if (cacheMap == null || key == null || key.length() <= 0)
				{
				result = false;
				break;
				}

			// Example: for a cached key whose file exists, the item is set READY, announced as
			// ALREADY_IN_CACHE, and true is returned. The count goes from 0 to 1 and back to 0,
			// which also saves if needed and stops foreground.
			if (! overWrite && cacheMap.hasItem(key))
				{
				String resultingPath = cacheMap.getItemPath(key);
				File file = new File(resultingPath);
				if (file.exists())
					{
					cacheMap.setItemState(key, CacheItem.State.READY);
					broadcastAlreadyInCache(key, resultingPath);
					result = true;
					break;
					}
				}

			if (! NetworkPolicy.isAllowed())
				{
				result = false;
				break;
				}

			// The item is set QUEUED before its path is built; the directory is created in case
			// this is the first download into it.
			cacheMap.setItemState(key, CacheItem.State.QUEUED);
			File directory = new File(cacheMap.getDirectory());
			directory.mkdirs();
			String resultingPath = cacheMap.buildItemPath(key);
			cacheMap.setItemPath(key, resultingPath);

			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI", key);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH", cacheMap.getItemPath(key));
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY", autoPlay);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null)
				intent.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT", autoPlayIntent);
			// The downloader is always told not to overwrite; overWrite only decides whether the
			// on-disk check above is skipped.
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.OVERWRITE", false);

			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			intent.putStringArrayListExtra("com.bravenix.sholawat.walisongo.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableTypes);

			startService(intent);

			// Recorded after the downloader is started, so the closing check finds the key pending
			// and keeps the hold.
			addPendingDownload(key);

			result = true;
			}
		while (false);
		// Only a queued download holds the foreground slot taken above; every other way out
		// gives it back, as a finished download does.
		if (! isPendingDownload(key))
			{
			releaseForegroundNotification();
			}
		return result;
		}

	/**
	 * Returns true when a delete was started or nothing on disk needed removing. Returns false for
	 * a missing map or key, an unknown key, or when NetworkPolicy disallows it. A disk delete runs
	 * in the background, and its outcome arrives only as a DELETED or ERROR broadcast.
	 */
	@Override
	public final boolean deleteCache(String key)
		{
		boolean result = false;
		do
			{
			if (cacheMap == null || key == null || key.length() <= 0)
				break;

			if (! NetworkPolicy.isAllowed())
				break;

			if (! cacheMap.hasItem(key))
				break;

			final String path = cacheMap.getItemPath(key);
			// An item without a path counts as deleted and is left unchanged.
			if (path == null || path.length() <= 0)
				{
				result = true;
				break;
				}

			File file = new File(path);
			if (file.exists())
				{
				new FileDeleteTask(
						new FileDeleteTask.FileDeleteCallback()
					{
					@Override
					public final void onDeleted(boolean deleted)
						{
						if (deleted)
							{
							cacheMap.setItemCached(key, false);
							cacheMap.setItemState(key, CacheItem.State.READY);
							broadcastDeleted(key, path);
							}
						else
							broadcastErrorMessage(key,
									getString(R.string.unable_to_delete_file, path));
						}
					})
					.execute(path);
				}
			else
				{
				// The file is already gone, so the item is just marked uncached and READY, without
				// a DELETED broadcast.
				cacheMap.setItemCached(key, false);
				cacheMap.setItemState(key, CacheItem.State.READY);
				}

			result = true;
			}
		while (false);
		return result;
		}

	/**
	 * Switches the service to the map registered under fileName. If none is registered, a fresh
	 * map is created and registered, and a load is requested. Otherwise the registered map takes
	 * the listeners and, when overwrite is set, mergeFrom is called on it with the old current
	 * map. In both cases currentFileName becomes fileName.
	 */
	final void loadCache(String fileName,
			boolean overwrite)
		{
		AudioCacheMap targetMap = AudioCacheService.getCacheMap(fileName);
		if (targetMap == null)
			{
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
					mapListener);
			cacheMap.stateListener = itemStateListener;

			AudioCacheService.putCacheMap(fileName, cacheMap);

			startLoading(fileName);
			}
		else
			{
			targetMap.deleteListener = mapListener;
			targetMap.stateListener = itemStateListener;
			if (overwrite && cacheMap != null && targetMap != cacheMap)
				targetMap.mergeFrom(cacheMap);
			cacheMap = targetMap;
			}

		currentFileName = fileName;
		}

	/**
	 * Each item state change marks the map dirty, announces STATUS_CHANGE with the state name and
	 * key, and then informs the optional stateListener.
	 */
	private final CacheStateCallback itemStateListener
			= new CacheStateCallback()
		{
		@Override public final void onStateChanged(String key,
				CacheItem.State newState)
			{
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.bravenix.sholawat.walisongo.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.STATUS", newState.name());
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (AudioCacheService.this.stateListener != null)
				AudioCacheService.this.stateListener.onStateChanged(key, newState);
			}
		};

	/**
	 * Example: with the last save at 1000 ms and a state change at 1500, this is true; a SAVED at
	 * 2000 makes it false until the next change.
	 */
	private boolean hasChangedSinceSave()
		{
		return lastActivityTime > lastSavedTime;
		}
	}
