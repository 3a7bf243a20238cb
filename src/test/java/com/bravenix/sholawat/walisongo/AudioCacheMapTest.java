/*
 * Checks three behaviours of AudioCacheMap: eviction past its bound, merging another map's
 * entries, and a write/read round trip under Robolectric. Each test builds its own maps. cacheFile
 * creates a real three-byte file at the map's own item path and records it as cached, so eviction
 * and serialisation act on actual files. The deleted list collects each removal callback as one
 * "key path success" string.
 */
package com.bravenix.sholawat.walisongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	private final List<String> deleted = new ArrayList<>();

	@Before
	public void setUp()
	{
		Host.start();
	}

	/**
	 * Creates the parent directory before writing, so the write does not fail when the map's cache
	 * directory is not there yet; the path is then recorded and the entry marked cached.
	 */
	private String cacheFile(AudioCacheMap map, String key) throws IOException
	{
		File file = new File(map.buildItemPath(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		map.setItemPath(key, file.getPath());
		map.setItemCached(key, true);
		return file.getPath();
	}

	@Test
	public void addingPastTheBoundDropsTheOldestAndDeletesItsFile() throws IOException
	{
		// With a bound of 2, caching a third entry drops the oldest one, "a". The callback must
		// report a's key, its path and true, the file must be gone, and b and c must stay.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		String oldest = cacheFile(map, "http://host/a.mp3");
		cacheFile(map, "http://host/b.mp3");
		cacheFile(map, "http://host/c.mp3");

		assertTrue(Host.until(() -> !deleted.isEmpty(), 5000));
		assertEquals(List.of("http://host/a.mp3 " + oldest + " true"), deleted);
		assertFalse(new File(oldest).exists());
		assertFalse(map.isItemReady("http://host/a.mp3"));
		assertTrue(map.hasItem("http://host/b.mp3") && map.hasItem("http://host/c.mp3"));
	}

	@Test
	public void mergeFromTakesTheOtherEntriesButKeepsDownloadedOnes()
	{
		List<String> told = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.stateListener = (key, state) -> told.add(key + " " + state);
		map.setItemCached("kept", true);
		map.setItemState("replaced", CacheItem.State.ERROR);
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemState("kept", CacheItem.State.QUEUED);
		other.setItemCached("replaced", true);
		other.setItemState("replaced", CacheItem.State.DOWNLOADED);
		other.setItemSizeAndState("added", 42, CacheItem.State.PAUSED);
		// Clears the notifications raised while the two maps were set up, so only those raised by
		// mergeFrom are checked.
		told.clear();

		// Expected: "kept" stays in this map with state NONE rather than the other map's QUEUED.
		// "replaced" takes the other's DOWNLOADED, and "added" arrives with size 42. The listener
		// hears only replaced, then added.
		map.mergeFrom(other);

		assertTrue(map.hasItem("kept"));
		assertEquals(CacheItem.State.NONE, map.getState("kept"));
		assertTrue(map.hasItem("replaced"));
		assertEquals(CacheItem.State.DOWNLOADED, map.getState("replaced"));
		assertEquals(42, map.getItem("added").size);
		assertEquals(List.of("replaced DOWNLOADED", "added PAUSED"), told);
	}

	@Test
	public void aWrittenMapReadsBackWithEveryField() throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(8, null);
		String path = cacheFile(map, "http://host/a.mp3");
		map.setItemSizeAndState("http://host/a.mp3", 1234, CacheItem.State.PAUSED);
		map.setItemPosition("http://host/a.mp3", 5678);
		map.setItemState("http://host/b.mp3", CacheItem.State.QUEUED);
		File file = RuntimeEnvironment.getApplication().getFileStreamPath("map.dat");

		map.write(file);
		AudioCacheMap read = new AudioCacheMap(8, null);
		read.read(file);

		CacheItem item = read.getItem("http://host/a.mp3");
		assertTrue(item.cached);
		assertEquals(path, read.getItemPath("http://host/a.mp3"));
		assertEquals(CacheItem.State.PAUSED, item.state);
		assertEquals(1234, item.size);
		assertEquals(5678, item.position);
		// b.mp3 was only given a state, never a file, so after reading back it has no item, yet
		// its QUEUED state is still there.
		assertFalse(read.hasItem("http://host/b.mp3"));
		assertEquals(CacheItem.State.QUEUED, read.getState("http://host/b.mp3"));
	}
}
