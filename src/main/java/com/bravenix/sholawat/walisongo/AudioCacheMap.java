package com.bravenix.sholawat.walisongo;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks by key (their URI), oldest first. The service changes it on the main thread
 * while the saver and updater write it on theirs, so every access holds its lock.
 */
public class AudioCacheMap
	{
	/**
	 * Told when dropping the oldest entry has deleted its file, or failed to.
	 */
	public interface FileDeleteListener
		{
		void onFileDeleted(String key,
				String path,
				boolean success);
		}

	/**
	 * A placeholder that holds nothing, since a bound of zero drops every entry.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each listener is copied to a local before use, and states are told outside the lock.
	 */
	CacheStateCallback stateListener;
	FileDeleteListener deleteListener;

	/**
	 * When the bound is zero or less, no entry stays.
	 */
	private final int maxItems;
	/**
	 * Insertion order, not access order, so "oldest" means first added, and reading an entry does
	 * not refresh it.
	 */
	private final LinkedHashMap<String, CacheItem> items
			= new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int maxItems,
			FileDeleteListener deleteListener)
		{
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
		}

	/**
	 * Derived from external storage alone, because the map is built before any Context reaches
	 * it. The folder is the app's own, which needs no storage permission.
	 */
	public final String getDirectory()
		{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.bravenix.sholawat.walisongo/files/audio_cache").getPath();
		}

	/**
	 * The name comes from the key alone, so the same track always lands in the same file; the
	 * extension is kept for players that go by it.
	 */
	public final String buildItemPath(String key)
		{
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String last = Uri.parse(key).getLastPathSegment();
		// A key without a path, or whose last segment has no dot, gets no extension.
		int dot = (last != null) ? last.lastIndexOf('.') : -1;
		if (dot >= 0)
			name += last.substring(dot);
		return new File(getDirectory(), name).getPath();
		}

	public final synchronized CacheItem.State getState(String key)
		{
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.State.NONE;
		}

	public final synchronized CacheItem getItem(String key)
		{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
		}

	/**
	 * True only when the item's file was downloaded; an entry that merely has a state is not.
	 */
	public final synchronized boolean hasItem(String key)
		{
		CacheItem item = items.get(key);
		return item != null && item.cached;
		}

	/**
	 * True when the map holds an entry for the key, in any state.
	 */
	public final synchronized boolean isItemReady(String key)
		{
		return key != null && items.containsKey(key);
		}

	/**
	 * A key the map does not hold is taken as a name inside the directory, which is how the
	 * activity resolves an item's fileName.
	 */
	public final synchronized String getItemPath(String key)
		{
		String result = "";
		do
			{
			if (key == null || key.length() <= 0)
				break;
			CacheItem item = items.get(key);
			String name = (item != null) ? item.fileName : key;
			if (name == null || name.length() <= 0)
				break;
			result = new File(getDirectory(), name).getPath();
			}
		while (false);
		return result;
		}

	public final synchronized String getItemFileName(String key)
		{
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
		}

	/**
	 * An empty key changes nothing and tells no one. Otherwise the state is told after the lock is
	 * let go.
	 */
	public final void setItemState(String key,
			CacheItem.State state)
		{
		synchronized (this)
			{
			CacheItem item = put(key);
			if (item == null)
				return;
			item.state = state;
			}
		tellState(key, state);
		}

	public final void setItemSizeAndState(String key,
			int size,
			CacheItem.State state)
		{
		synchronized (this)
			{
			CacheItem item = put(key);
			if (item == null)
				return;
			item.size = size;
			item.state = state;
			}
		tellState(key, state);
		}

	/**
	 * Like every setter here, this adds a missing entry, which can drop the oldest one.
	 */
	public final synchronized void setItemCached(String key,
			boolean cached)
		{
		CacheItem item = put(key);
		if (item != null)
			item.cached = cached;
		}

	public final synchronized void setItemSize(String key,
			int size)
		{
		CacheItem item = put(key);
		if (item != null)
			item.size = size;
		}

	/**
	 * Only the name is kept; the directory is added back by getItemPath.
	 */
	public final synchronized void setItemPath(String key,
			String path)
		{
		// Only the last segment is kept, e.g. "/x/audio_cache/ab.mp3" gives "ab.mp3".
		CacheItem item = put(key);
		if (item != null)
			item.fileName = new File(path).getName();
		}

	public final synchronized void setItemPosition(String key,
			int position)
		{
		CacheItem item = put(key);
		if (item != null)
			item.position = position;
		}

	/**
	 * Copies the other map's entries in. Where both hold a key the other's entry wins, unless that
	 * would forget a file this map has downloaded.
	 */
	public final void mergeFrom(AudioCacheMap other)
		{
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
			{
			// The other's entries are copied under its lock, then applied under this one's, so the
			// two locks are never held together.
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
			}
		for (Map.Entry<String, CacheItem> entry : entries)
			{
			final String key = entry.getKey();
			final CacheItem theirs = entry.getValue();
			synchronized (this)
				{
				CacheItem mine = items.get(key);
				// A downloaded entry here is kept whole when theirs is not downloaded.
				if (mine != null && mine.cached && ! theirs.cached)
					continue;
				// put returns null only for an empty key. A new key may push out older entries.
				mine = put(key);
				if (mine == null)
					continue;
				mine.cached = theirs.cached;
				mine.fileName = theirs.fileName;
				mine.state = theirs.state;
				mine.size = theirs.size;
				mine.position = theirs.position;
				}
			// Told once per copied key, outside the lock.
			tellState(key, theirs.state);
			}
		}

	/**
	 * Oldest entry first, so a map read back drops the same entries this one would.
	 */
	final synchronized void write(File file)
			throws IOException
		{
		DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(file)));
		try
			{
			// The layout is a count, then per entry: key, cached, fileName, state name, size,
			// position. read must follow the same order.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.cached);
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeInt(item.size);
				out.writeInt(item.position);
				}
			}
			finally
			{
			out.close();
			}
		}

	/**
	 * An unknown state name fails with IllegalArgumentException, like any other damage to the file.
	 */
	final synchronized void read(File file)
			throws IOException
		{
		DataInputStream in = new DataInputStream(
				new BufferedInputStream(new FileInputStream(file)));
		try
			{
			// Entries are added to those already held. A count of zero or less adds none. A file
			// longer than maxItems keeps its last entries, because put drops the oldest as it
			// goes.
			for (int count = in.readInt(); count > 0; count--)
				{
				CacheItem item = put(in.readUTF());
				item.cached = in.readBoolean();
				item.fileName = in.readUTF();
				item.state = CacheItem.State.valueOf(in.readUTF());
				item.size = in.readInt();
				item.position = in.readInt();
				}
			}
			finally
			{
			in.close();
			}
		}

	/**
	 * Returns the key's entry, adding it when new. Adding past maxItems drops the oldest entries
	 * and deletes their files; the entry just added can be one of them when the bound is zero.
	 */
	private CacheItem put(String key)
		{
		// Null or empty keys are never stored.
		if (key == null || key.length() <= 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null)
			{
			item = new CacheItem();
			items.put(key, item);
			// The iterator starts at the oldest entry, and removing through it keeps the map
			// consistent.
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			// Stops at the bound. With maxItems 2 and a third entry added, only the first added
			// goes.
			while (items.size() > maxItems && oldest.hasNext())
				{
				Map.Entry<String, CacheItem> entry = oldest.next();
				oldest.remove();
				// The delete runs as a task, so the file is removed without holding the lock.
				deleteFile(entry.getKey(), entry.getValue().fileName);
				}
			}
		return item;
		}

	private void deleteFile(final String key,
			String fileName)
		{
		if (fileName == null || fileName.length() <= 0)
			return;
		// Only names inside the cache directory are deleted. A file that is already gone is
		// skipped without telling the listener.
		final String path = new File(getDirectory(), fileName).getPath();
		if (! new File(path).exists())
			return;
		new FileDeleteTask(
				new FileDeleteTask.FileDeleteCallback()
			{
			@Override
			public final void onDeleted(boolean deleted)
				{
				FileDeleteListener listener = deleteListener;
				if (listener != null)
					listener.onFileDeleted(key, path, deleted);
				}
			})
			.execute(path);
		}

	private void tellState(String key,
			CacheItem.State state)
		{
		CacheStateCallback listener = stateListener;
		if (listener != null)
			listener.onStateChanged(key, state);
		}
	}
