/*
 * setUp starts a loopback HttpServer on a free port with three paths: normal audio, an HTML
 * content type, and /slow.mp3, which waits on the gate. It also registers a local receiver that
 * records every AudioCache broadcast into received. Tests start the service by intent through
 * start, or reach it directly through its cacheMap and binder, then wait on an item's map state or
 * on a broadcast found by its action suffix. tearDown opens the gate before stopping the server,
 * so a handler still waiting in /slow.mp3 returns.
 */
package com.bravenix.sholawat.walisongo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each action of the cache service, started by its intent as the app starts it; a loopback server
 * serves the tracks, and /slow.mp3 holds its answer until the test opens the gate.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The package prefix shared by the service's action, extra and broadcast names, which the
	 * helpers join with their suffixes.
	 */
	private static final String P = "com.bravenix.sholawat.walisongo.";
	/**
	 * The body every path serves: 50000 zero bytes, compared byte for byte with the downloaded
	 * file.
	 */
	private static final byte[] AUDIO = new byte[50000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list, so received(String) can iterate over it while the receiver is still
	 * adding broadcasts.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	/**
	 * Starts at count 1; the /slow.mp3 handler blocks on it for up to 20 seconds, and a test
	 * counts it down to release the answer while a download is in progress.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		Host.start();
		service = Host.service(AudioCacheService.class);
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg"));
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html"));
		server.createContext("/slow.mp3", exchange -> {
			try {
				gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(exchange, "audio/mpeg");
		});
		server.setExecutor(executor);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE" })
			filter.addAction(P + "AudioCache.broadcast." + action);
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so the default category is added for broadcasts sent with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		gate.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	private static void answer(HttpExchange exchange, String type) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		// Declares a fixed length of 50000 bytes, so the client gets a Content-Length header for
		// the body.
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO);
		} catch (IOException e) {
			// The client hung up, as a cancelled download does.
		}
	}

	private void start(String action, String extra, String value)
	{
		// Builds an explicit intent for the service with the prefixed action and a single prefixed
		// string extra.
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		app.startService(intent.putExtra(P + "extra." + extra, value));
	}

	private Intent received(String action)
	{
		// Returns the first recorded broadcast with that action suffix, or null when none has
		// arrived yet.
		for (Intent intent : received)
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
				return intent;
		return null;
	}

	// A downloaded track as the map records it, without the server.
	private String cached(String key) throws IOException
	{
		// Writes the full body to the map's path for the key and records it as cached, so the
		// service treats it as already downloaded without contacting the server.
		File file = new File(service.cacheMap.buildItemPath(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.cacheMap.setItemPath(key, file.getPath());
		service.setItemCached(key, true);
		return file.getPath();
	}

	@Test
	public void downloadWritesTheFileShowsProgressAndAutoPlays() throws IOException
	{
		String key = base + "/slow.mp3";
		// The immutable broadcast that the AUTOPLAY extra hands to the service; the test later
		// expects a "test.AUTOPLAY" broadcast among those the app has sent.
		PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", key)
				.putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
		app.startService(intent);

		// The gate is still closed here, so the state is DOWNLOADING and a foreground notification
		// is expected mid-download; opening the gate then lets the download finish.
		assertTrue(Host.until(() -> service.cacheMap.getState(key) == CacheItem.State.DOWNLOADING, 5000));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		gate.countDown();
		assertTrue(Host.until(() -> received("DOWNLOADED") != null, 10000));

		File file = new File(service.getItemPath(key));
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.hasItem(key));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));
	}

	@Test
	public void downloadOfACachedTrackIsAlreadyInCache() throws IOException
	{
		String key = base + "/track.mp3";
		String path = cached(key);
		start("DOWNLOAD", "FROM_URI", key);

		assertTrue(Host.until(() -> received("ALREADY_IN_CACHE") != null, 5000));
		assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.State.READY, service.cacheMap.getState(key));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsADownloadAndRemovesItsFile()
	{
		String key = base + "/slow.mp3";
		start("DOWNLOAD", "FROM_URI", key);
		assertTrue(Host.until(() -> service.cacheMap.getState(key) == CacheItem.State.DOWNLOADING, 5000));

		// As the row's context menu cancels it.
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", key)
				.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFileName);
		service.startService(cancel);
		// Lets the cancel be handled before the gate opens, so the server's answer reaches a
		// download that is already cancelled.
		Host.settle();
		gate.countDown();

		assertTrue(Host.until(() -> service.cacheMap.getState(key) == CacheItem.State.CANCELLED, 10000));
		assertFalse(new File(service.getItemPath(key)).exists());
		assertFalse(service.hasItem(key));
	}

	@Test
	public void anHtmlAnswerAndAnUnreachableServerAreErrors() throws IOException
	{
		String html = base + "/page.mp3";
		String unreachable;
		// The socket is closed when the try block ends, leaving a loopback port with no listener,
		// so a download from it cannot connect.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
		}
		start("DOWNLOAD", "FROM_URI", html);
		start("DOWNLOAD", "FROM_URI", unreachable);

		// A 200 answer of type text/html must end in ERROR just as the closed port does, and the
		// HTML download must leave no file or item behind.
		assertTrue(Host.until(() -> service.cacheMap.getState(html) == CacheItem.State.ERROR
				&& service.cacheMap.getState(unreachable) == CacheItem.State.ERROR, 10000));
		assertFalse(new File(service.getItemPath(html)).exists());
		assertFalse(service.hasItem(html));
	}

	@Test
	public void deleteRemovesTheFile() throws IOException
	{
		String key = base + "/track.mp3";
		String path = cached(key);
		start("DELETE", "FROM_URI", key);

		assertTrue(Host.until(() -> received("DELETED") != null, 5000));
		assertFalse(new File(path).exists());
		assertFalse(service.hasItem(key));
	}

	@Test
	public void aSavedCacheLoadsIntoANewServiceInstance() throws IOException
	{
		String key = base + "/track.mp3";
		cached(key);
		start("SAVE_CACHE", "FILENAME", "saved.dat");
		assertTrue(Host.until(() -> received("SAVED") != null, 5000));

		// A new process: no map registered, a new service instance.
		AudioCacheService.putCacheMap("saved.dat", null);
		Host.start();
		AudioCacheService second = Host.service(AudioCacheService.class);
		start("LOAD_CACHE", "FILENAME", "saved.dat");
		assertTrue(Host.until(() -> received("LOADED") != null, 5000));

		assertEquals("saved.dat", second.currentFileName);
		assertTrue(second.hasItem(key));
		assertTrue(new File(second.getItemPath(key)).exists());
	}

	@Test
	public void aBoundClientIsAnsweredFromTheMapAndStateChangesAreBroadcast()
	{
		// The binder a bind hands out; the host's bindService gives the same one.
		IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
		// The binder holds the CacheServiceBinding in serviceRef, so calls on it reach the
		// service's map as a bound client's calls would.
		CacheServiceBinding binding = (CacheServiceBinding) ((AudioServiceBinder<?>) binder).serviceRef.get();

		binding.setItemSizeAndState("track", 1234, CacheItem.State.PLAYING);
		assertEquals(CacheItem.State.PLAYING, binding.getCacheItem("track").state);
		assertEquals(1234, binding.getCacheItem("track").size);
		// A state change made through the binding must also be broadcast, with the state's name
		// under STATUS and the key under FILE.
		assertTrue(Host.until(() -> received("STATUS_CHANGE") != null, 5000));
		assertEquals("PLAYING", received("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
		assertEquals("track", received("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException
	{
		String key = base + "/slow.mp3";
		// The download starts while "other.dat" is the current cache file; switching to
		// "current.dat" mid-download must still record the result in other.dat and leave the
		// current map without the item.
		service.loadCache("other.dat", false);
		start("DOWNLOAD", "FROM_URI", key);
		assertTrue(Host.until(() -> service.cacheMap.getState(key) == CacheItem.State.DOWNLOADING, 5000));

		// The client switches to another cache file while the download runs.
		service.loadCache("current.dat", false);
		gate.countDown();
		assertTrue(Host.until(() -> received("DOWNLOADED") != null, 10000));

		AudioCacheMap recorded = new AudioCacheMap(8, null);
		recorded.read(app.getFileStreamPath("other.dat"));
		assertTrue(recorded.hasItem(key));
		assertEquals(received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"), recorded.getItemPath(key));
		assertFalse(service.isItemReady(key));
	}
}
