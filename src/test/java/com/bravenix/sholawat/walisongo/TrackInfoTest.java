/*
 * Checks the track info flow: a context-menu pick on a row opens a progress dialog, a background
 * task gathers the track's metadata, and an info dialog then takes its place. A loopback HTTP
 * server serves a stream's statistics page. Its body, its status code and a gate latch are fields
 * shared with the tests, which change them to shape the answer or hold it back. File tracks get
 * their metadata from Robolectric's retriever, seeded per asset before launch. The last test calls
 * the fetch directly on the test thread to pin down the page's parsing rules.
 */
package com.bravenix.sholawat.walisongo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	/**
	 * Starts with a count of zero, so the page answers at once; a test puts in a count of one to
	 * hold the answer until it counts down.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * These fields are volatile because the server's own thread reads them while the tests change
	 * them.
	 */
	private volatile int code = 200;
	private volatile String body = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		// Port 0 asks the system for a free loopback port, which streamUrl reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			byte[] bytes = body.getBytes("UTF-8");
			// The status and the body are read when the request is answered, so a test can change
			// them between requests.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		// Releases any handler still waiting on the gate before the server stops.
		gate.countDown();
		server.stop(0);
	}

	private String streamUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// The screen loads a saved playlist younger than a day instead of expanding its own.
	private Audio568308 open(boolean stream) throws Exception
	{
		if (stream) {
			// One live-stream track pointing at the local server, titled Radio with the
			// description On air, saved under the name the screen loads.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null, "Audio568308/playlist_0");
			expander.setTracks(new String[] { streamUrl() }, new String[] { "Radio" }, new String[] { "On air" },
					new String[] { "live_stream" });
			new Playlist.PlaylistLoader(expander.build()).save(RuntimeEnvironment.getApplication(), "Audio568308_playlist.json");
		}
		Audio568308 activity = Host.<Audio568308>launch().get();
		ViewGroup list = activity.findViewById(R.id.recycler);
		Host.until(() -> list.getChildCount() > 0, 10000);
		return activity;
	}

	// Picks "Track info" from the row's context menu and returns the progress dialog.
	private Dialog trackInfo(Audio568308 activity, int row)
	{
		ContextMenu menu = new ContextMenuBuilder(activity);
		((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Group 6 holds the track info item; every item in it is selected, not only the first.
			if (menu.getItem(i).getGroupId() == 6) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
		// At this point the latest dialog is the progress dialog the pick opened.
		return ShadowDialog.getLatestDialog();
	}

	private Dialog infoDialog(Dialog progress)
	{
		// The info dialog takes over as the latest dialog; after five seconds the progress dialog
		// itself is returned.
		Host.until(() -> ShadowDialog.getLatestDialog() != progress, 5000);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// The retriever keys an asset by descriptor and offset, and each open makes a new descriptor.
	private static DataSource asset(String name) throws Exception
	{
		// The key depends only on the offset, so this registration and the retriever's later open
		// of the same asset meet under one key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(name);
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Test
	public void assetTrackShowsTitlesAndDescription() throws Exception
	{
		// Seeded before launch, so the metadata is in place when the row is asked for it.
		ShadowMediaMetadataRetriever.addMetadata(asset("sholawat_1.wav"), METADATA_KEY_TITLE, "Badar");
		Audio568308 activity = open(false);
		Dialog dialog = infoDialog(trackInfo(activity, 0));

		// Once the info shows, no dialog is held under id 3 any more.
		assertNull(shadowOf(activity).getDialogById(3));
		// The title shows the row's title, a blank line, then the file's own title tag.
		assertEquals("Sholawat Badar\n\nBadar", text(dialog, R.id.title_text));
		assertEquals("First track", text(dialog, R.id.description_text));
		// Fields the file gives no value for are hidden.
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}

		// The same dialog, asked again for another row, shows that row.
		dialog.cancel();
		dialog = infoDialog(trackInfo(activity, 1));
		assertEquals("Sholawat Nariyah", text(dialog, R.id.title_text));
		assertEquals("Second track", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsServerStatistics() throws Exception
	{
		Audio568308 activity = open(true);
		Dialog dialog = infoDialog(trackInfo(activity, 0));

		// The body's fields are read in order: 12 current listeners, 1 for online, 40 peak, 100
		// max, 9 unique, 128 kbps, and then the rest, commas included, as the song title.
		assertEquals("Radio\n\nArtist - Song, live", text(dialog, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("On air", text(dialog, R.id.description_text));
	}

	@Test
	public void cancelDropsTheTaskAndItsLateResult() throws Exception
	{
		// The server holds its answer, so the fetch is still running when the progress dialog is
		// cancelled.
		gate = new CountDownLatch(1);
		Audio568308 activity = open(true);
		Dialog progress = trackInfo(activity, 0);
		// Kept so the task can be watched after the activity lets go of it.
		MetadataTask<?> task = activity.metadataTask;
		progress.cancel();
		Host.settle();
		assertNull(activity.metadataTask);
		assertFalse(progress.isShowing());

		// Releasing the answer lets the dropped task finish; its result must open no dialog and
		// must leave showingTrackInfo off.
		gate.countDown();
		Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000);
		Host.settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void unreadableFileClosesProgressWithoutInfo() throws Exception
	{
		// The retriever throws for the second row's file, as it would for an unreadable one.
		ShadowMediaMetadataRetriever.addException(asset("sholawat_2.wav"), new IllegalArgumentException("bad file"));
		Audio568308 activity = open(false);
		Dialog progress = trackInfo(activity, 1);
		// The progress dialog's removal shows that the task has ended; settle then gives any late
		// dialog time to appear before the checks.
		Host.until(() -> shadowOf(activity).getDialogById(3) == null, 5000);
		Host.settle();

		assertNull(shadowOf(activity).getDialogById(3));
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void statisticsPageRules()
	{
		// The page is asked at the root of the stream's host and port; the title keeps its commas.
		body = "3,0,4,5,6,64,A, B";
		// Runs the fetch on the test thread with no activity; here the second field, 0, becomes
		// the status and the fifth, 6, the unique count.
		TrackMetadata metadata = new MetadataFetchTask(null).doInBackground(streamUrl() + "stream/live");
		assertEquals("A, B", metadata.getSongTitle());
		assertEquals(0, metadata.status);
		assertEquals(6, metadata.uniqueListeners);

		// A short or malformed body, or no page, gives the shared empty metadata.
		for (String bad : new String[] { "<html>3,1,4,5,6,64</html>", "3,1,x,5,6,64,Song", "" }) {
			body = bad;
			assertSame(bad, TrackMetadata.empty(), new MetadataFetchTask(null).doInBackground(streamUrl()));
		}
		// A 404 also yields the empty metadata, even though the body left from the loop is
		// unchanged.
		code = 404;
		assertSame(TrackMetadata.empty(), new MetadataFetchTask(null).doInBackground(streamUrl()));
	}
}
