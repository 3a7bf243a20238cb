package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time on the IntentService's worker thread and reports each step as a
 * local broadcast that carries the request's extras back.
 */
public class FileDownloader
	extends IntentService
	{
	/**
	 * The time of the last cancel for each URI. Only downloads queued at or before it stop, so a
	 * stale cancel cannot stop a later download of the same track.
	 */
	private final Map<String, Long> cancelTimes
			= new ConcurrentHashMap<String, Long>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
		{
		// Names the worker thread.
		super("FileDownloader");
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		// Needs the service's context, which the constructor does not yet have.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	/**
	 * A cancel is noted here on the main thread, because the worker thread is busy with the very
	 * download it stops. It is still queued so the service stops itself as usual.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
		{
		if (intent != null
			&& "com.bravenix.sholawat.walisongo.FileDownloader.action.CANCEL".equals(intent.getAction()))
			{
			String key = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
			// The cancel time is the one the sender stamped, or now when it sent none, so every
			// download of this URI queued up to this moment stops.
			if (key != null)
				cancelTimes.put(key, intent.getLongExtra("com.bravenix.sholawat.walisongo.extra.TIMESTAMP",
						System.currentTimeMillis()));
			}
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// A cancel was already recorded in onStartCommand; here it only has to finish.
		if (intent == null
			|| "com.bravenix.sholawat.walisongo.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		final String key = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI");
		final String path = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.TO_PATH");
		// 0 when unstamped, and 0 is at or before any recorded cancel time, so such a download
		// stops on any cancel of its URI.
		final long timestamp = intent.getLongExtra("com.bravenix.sholawat.walisongo.extra.TIMESTAMP", 0);
		// Nothing can be fetched or written without both; the error reply still carries whatever
		// extras came.
		if (key == null || path == null)
			{
			broadcastManager.sendBroadcast(reply("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.ERROR",
					intent));
			return;
			}

		broadcastManager.sendBroadcast(reply("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADING",
				intent));

		File file = new File(path);
		String action = "com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADED";
		String errorMessage = null;
		HttpURLConnection connection = null;
		try
			{
			connection = (HttpURLConnection)new URL(key).openConnection();
			// Without timeouts a silent server would hold the only worker thread for good.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Only 2xx passes: a 304 gives 304 / 100 = 3 and fails like a 404.
			if (code / 100 != 2)
				throw new IOException(getString(R.string.download_http_error, code));

			// A server often answers with an error page instead of the file.
			String type = connection.getContentType();
			ArrayList<String> refused = intent
					.getStringArrayListExtra("com.bravenix.sholawat.walisongo.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null)
				{
				for (String refusedType : refused)
					{
					// Entries must be lowercase, since only the header is lowered; "text/html"
					// refuses "text/html; charset=utf-8".
					if (type.toLowerCase(Locale.ROOT).startsWith(refusedType))
						throw new IOException(getString(R.string.download_refused_type, type));
					}
				}

			// -1 when the server sends no length; listeners get it as is.
			final long totalBytes = connection.getContentLength();
			InputStream in = connection.getInputStream();
			// Opening truncates any earlier file at the path.
			OutputStream out = new FileOutputStream(file);
			try
				{
				byte[] buffer = new byte[16384];
				long bytesRead = 0;
				long lastProgressTime = 0;
				int count;
				while (true)
					{
					// Checked before each read, so a cancel takes hold within one buffer or one
					// read timeout.
					if (isCancelled(key, timestamp))
						{
						action = "com.bravenix.sholawat.walisongo.FileDownloader.broadcast.CANCELLED";
						break;
						}
					count = in.read(buffer);
					if (count < 0)
						break;
					out.write(buffer, 0, count);
					bytesRead += count;

					// A few updates a second are enough for the notification's progress bar.
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always reports.
					if (now - lastProgressTime >= 250)
						{
						lastProgressTime = now;
						Intent progress = reply("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.PROGRESS",
								intent);
						progress.putExtra("com.bravenix.sholawat.walisongo.extra.PROGRESS_BYTES", bytesRead);
						progress.putExtra("com.bravenix.sholawat.walisongo.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progress);
						}
					}
				}
				finally
				{
				out.close();
				in.close();
				}
			}
			catch (IOException e)
			{
			// The message is the HTTP or MIME refusal thrown above, or the I/O failure's own.
			action = "com.bravenix.sholawat.walisongo.FileDownloader.broadcast.ERROR";
			errorMessage = e.getMessage();
			}
			finally
			{
			if (connection != null)
				connection.disconnect();
			}

		// A partial file must not pass for a cached one.
		if (! action.equals("com.bravenix.sholawat.walisongo.FileDownloader.broadcast.DOWNLOADED"))
			file.delete();

		Intent result = reply(action, intent);
		if (errorMessage != null)
			result.putExtra("com.bravenix.sholawat.walisongo.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(result);
		}

	private boolean isCancelled(String key,
			long timestamp)
		{
		Long cancelTime = cancelTimes.get(key);
		// Equal times count as cancelled, so a cancel stamped with the request's own timestamp
		// stops it.
		return cancelTime != null && timestamp <= cancelTime;
		}

	/**
	 * Every reply carries all the request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
	 * AUTOPLAY and AUTOPLAY_INTENT come back as they were sent.
	 */
	private static Intent reply(String action,
			Intent request)
		{
		Intent intent = new Intent(action);
		// Receivers' filters must list CATEGORY_DEFAULT, since IntentFilter matching needs every
		// category the intent carries.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
		}
	}
