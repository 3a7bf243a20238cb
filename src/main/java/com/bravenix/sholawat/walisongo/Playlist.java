package com.bravenix.sholawat.walisongo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the shuffle order and the play modes. The
 * playlist manager builds it with a PlaylistExpander and keeps it as JSON with a PlaylistLoader.
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  // MANUAL is a tap on next or previous; AUTOMATIC is the player moving on at a track's end.
  public enum AdvanceType { MANUAL, AUTOMATIC }

  public enum UpdateMode { AUTOMATIC }

  /**
   * Shared by all playlists; prepare() creates it under the class lock.
   */
  private static Random random;

  public String name;
  public String id;
  public String source;
  public String folder;
  public String type;
  public String state;
  public String title;
  public String author;
  public String description;
  public String artwork;
  public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
  public ArrayList<Integer> shuffleOrder;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.State playerState = AudioService.State.Stopped;
  /**
   * -1 means no current track; setCurrentIndex never sets it back to -1.
   */
  private int currentIndex = -1;

  Playlist()
  {
  }

  /**
   * Builds the playlist that the loader read; a field missing from the file stays empty.
   */
  public Playlist(PlaylistLoader loader, Context context)
  {
    JSONObject json = loader.json;
    // A key absent from the file gives null here.
    name = json.optString("name", null);
    id = json.optString("id", null);
    source = json.optString("source", null);
    folder = json.optString("folder", null);
    type = json.optString("type", null);
    state = json.optString("state", null);
    title = json.optString("title", null);
    author = json.optString("author", null);
    description = json.optString("description", null);
    artwork = json.optString("artwork", null);
    // valueOf throws IllegalArgumentException on a name no constant holds, so an unknown mode in
    // the file fails the whole build.
    shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
    repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));

    JSONArray array = json.optJSONArray("items");
    for (int i = 0; (array != null) && (i < array.length()); i++) {
      // Every element must be an object; optJSONObject gives null otherwise.
      JSONObject item = array.optJSONObject(i);
      AudioItem audioItem = new AudioItem(item.optString("uri"), item.optString("title"),
          item.optString("description"), AudioItem.Type.fromName(item.optString("type")));
      audioItem.artist = item.optString("artist");
      audioItem.album = item.optString("album");
      audioItem.year = item.optString("year");
      items.add(audioItem);
    }

    array = json.optJSONArray("shuffleOrder");
    if (array != null) {
      shuffleOrder = new ArrayList<Integer>();
      for (int i = 0; i < array.length(); i++) {
        // optInt gives 0 for an entry that is not a number.
        shuffleOrder.add(array.optInt(i));
      }
    }
    // An out-of-range index is ignored and leaves -1; with none stored, the first track is picked
    // if there is one.
    setCurrentIndex(json.optInt("currentIndex", items.isEmpty() ? -1 : 0));
  }

  /**
   * Sets up the shared random source for shuffling before playlists are compared or shuffled.
   */
  public static synchronized void prepare()
  {
    if (random == null) {
      random = new Random();
    }
  }

  public static boolean isExpandable(Context context)
  {
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  public int size()
  {
    // items is public and may be set to null; that counts as empty.
    return(items == null ? 0 : items.size());
  }

  public boolean isValidIndex(int index)
  {
    return ((index >= 0) && (index < size()));
  }

  public AudioItem getItem(int index)
  {
    return(isValidIndex(index) ? items.get(index) : null);
  }

  public String getItemUri(int index)
  {
    AudioItem item = getItem(index);
    return(item == null ? null : item.uri);
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public int getCurrentIndex()
  {
    return(currentIndex);
  }

  public void setCurrentIndex(int index)
  {
    // Out-of-range indices are ignored, so an empty list keeps -1.
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public boolean isCurrentIndex(int index)
  {
    return (isValidIndex(index) && (index == currentIndex));
  }

  // Two playlists built at different times from the same name share an id.
  public boolean isSameAs(Playlist other)
  {
    // Two playlists without ids are never the same.
    return ((other != null) && (id != null) && id.equals(other.id));
  }

  public void shuffle()
  {
    // random does not exist yet if no one has called prepare().
    prepare();
    shuffleOrder = new ArrayList<Integer>();
    for (int i = 0; i < size(); i++) {
      shuffleOrder.add(i);
    }
    // shuffleOrder maps play position to item index: size 4 gives a permutation of 0..3 such as
    // [2,0,3,1].
    Collections.shuffle(shuffleOrder, random);
  }

  private boolean isShuffled()
  {
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return false;
    }
    // An order of the wrong length, from the file or from items changed since, gets a fresh
    // shuffle.
    if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
      shuffle();
    }
    return true;
  }

  /**
   * Moves to the next track in play order and returns its index, or -1 when there is none: past
   * the last track only ALL_TRACKS wraps. At a track's end ONE_TRACK plays the same track again.
   */
  public int next(AdvanceType advanceType)
  {
    // A manual next moves on even under ONE_TRACK.
    if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
      return(currentIndex);
    }
    return move(1);
  }

  /**
   * Moves to the previous track in play order and returns its index, or -1 when there is none:
   * before the first track only ALL_TRACKS wraps to the last.
   */
  public int previous()
  {
    return move(-1);
  }

  // Steps through the play order; past either end only ALL_TRACKS wraps round.
  private int move(int step)
  {
    if (size() == 0) {
      return -1;
    }
    boolean shuffled = isShuffled();
    // With order [2,0,3,1] and current item 0, position is 1 + 1 = 2, so item 3 comes next. With
    // no current track (-1) both forms give -1 + step, so next starts at the first in play order.
    int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + step;
    if ((position < 0) || (position >= size())) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      // Wraps to the start going forward and to the end going back.
      position = (step > 0) ? 0 : size() - 1;
    }
    currentIndex = shuffled ? shuffleOrder.get(position) : position;
    return(currentIndex);
  }

  /**
   * Collects tracks from the resource arrays and builds a playlist from them. The playlist
   * manager cancels it from the main thread while it runs on the worker thread.
   */
  public static class PlaylistExpander
  {
    public enum ExpanderState { PENDING, RUNNING, COMPLETE, CANCELLED }

    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String className;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * volatile because cancel() writes it from the main thread while the worker thread reads it.
     */
    public volatile ExpanderState state = ExpanderState.PENDING;
    private String id;
    private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    public PlaylistExpander(Context context)
    {
    }

    public PlaylistExpander(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      tracks.clear();
      return addTracks(files, titles, descriptions, types);
    }

    /**
     * The arrays run in parallel; a title, description or type missing at the end is empty.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled.
      if (state == ExpanderState.PENDING) {
        state = ExpanderState.RUNNING;
      }
      // Stops adding once cancelled; tracks already added remain.
      for (int i = 0; (i < files.length) && !isCancelled(); i++) {
        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
      }
      return(this);
    }

    private static String at(String[] values, int index)
    {
      // Also covers a null array, so only files must be given.
      return(((values != null) && (index < values.length)) ? values[index] : "");
    }

    // The id comes from the name when none was given, so a rebuilt list is the same list.
    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = (id != null) ? id : name;
      playlist.name = name;
      playlist.title = title;
      playlist.author = author;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // A copy, so later setTracks or addTracks calls do not change a built playlist.
      playlist.items = new ArrayList<AudioItem>(tracks);
      // Ignored when there are no tracks, which leaves -1.
      playlist.setCurrentIndex(0);
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // shuffle() sets the order but not the current index, so play starts at item 0 whatever
        // the order.
        playlist.shuffle();
      }
      // A cancel during the build leaves CANCELLED; the playlist is still returned, so the caller
      // checks isCancelled().
      if (!isCancelled()) {
        state = ExpanderState.COMPLETE;
      }
      return(playlist);
    }

    public void cancel()
    {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled()
    {
      return (state == ExpanderState.CANCELLED);
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's files, with the time of the save.
   */
  public static class PlaylistLoader
  {
    public enum LoaderState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

    /**
     * volatile for the same reason as the expander's state.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    public long timestamp;
    JSONObject json;
    /**
     * null for a loader made only to load; save() needs one.
     */
    private final Playlist playlist;

    public PlaylistLoader()
    {
      this(null);
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public boolean isCancelled()
    {
      return (state == LoaderState.CANCELLED);
    }

    /**
     * Throws FileNotFoundException when nothing was saved under the name.
     */
    public void load(Context context, String filename) throws IOException
    {
      state = LoaderState.RUNNING;
      try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int count; (count = reader.read(buffer)) > 0; ) {
          text.append(buffer, 0, count);
        }
        json = new JSONObject(text.toString());
        // A file without a timestamp throws JSONException and ends FAILED.
        timestamp = json.getLong("timestamp");
        // A cancel during the read keeps CANCELLED rather than COMPLETE.
        if (state == LoaderState.RUNNING) {
          state = LoaderState.COMPLETE;
        }
      } catch (JSONException je) {
        state = LoaderState.FAILED;
        // Callers see IOException alone, whether the file is missing, unreadable or malformed.
        throw new IOException(je);
      } catch (IOException ioe) {
        state = LoaderState.FAILED;
        throw ioe;
      }
    }

    public void save(Context context, String filename) throws IOException
    {
      state = LoaderState.RUNNING;
      try {
        timestamp = System.currentTimeMillis();
        JSONObject out = new JSONObject();
        // load() requires this key.
        out.put("timestamp", timestamp);
        // org.json's put with a null value leaves the key out, so a null field reloads as null.
        out.put("name", playlist.name);
        out.put("id", playlist.id);
        out.put("source", playlist.source);
        out.put("folder", playlist.folder);
        out.put("type", playlist.type);
        out.put("state", playlist.state);
        out.put("title", playlist.title);
        out.put("author", playlist.author);
        out.put("description", playlist.description);
        out.put("artwork", playlist.artwork);
        out.put("shuffleMode", playlist.shuffleMode.name());
        out.put("repeatMode", playlist.repeatMode.name());
        // -1 when there is no current track; on load setCurrentIndex ignores it, so it stays -1.
        out.put("currentIndex", playlist.getCurrentIndex());
        JSONArray items = new JSONArray();
        for (AudioItem audioItem : playlist.items) {
          JSONObject item = new JSONObject();
          item.put("uri", audioItem.uri);
          item.put("title", audioItem.title);
          item.put("description", audioItem.description);
          item.put("artist", audioItem.artist);
          item.put("album", audioItem.album);
          item.put("year", audioItem.year);
          item.put("type", audioItem.type.name());
          items.put(item);
        }
        out.put("items", items);
        if (playlist.shuffleOrder != null) {
          // Saved as is, so a shuffled playlist reloads in the same order.
          out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
        }
        // MODE_PRIVATE replaces any earlier save under the same name.
        try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        state = LoaderState.COMPLETE;
      } catch (JSONException je) {
        state = LoaderState.FAILED;
        throw new IOException(je);
      } catch (IOException ioe) {
        state = LoaderState.FAILED;
        throw ioe;
      }
    }
  }
}
