/*
 * Drives the playlist manager service through started intents and checks the broadcasts it sends
 * and the status it stores, then checks the playlist's own stepping rules without the service.
 * Each test starts a fresh host and records the tail of every manager broadcast in arrival order.
 * Host.until hands the queued intents to one service instance, so the order of send calls is the
 * order the service handles them. The manager finds files by bare name, the same names that
 * openFileOutput writes.
 */
package com.bravenix.sholawat.walisongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * PREFIX heads both the action and the broadcast names, and EXTRA heads the extra keys.
   */
  private static final String PREFIX = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.";
  private static final String EXTRA = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.";

  private Application app;
  /**
   * Holds the action tails in arrival order; the tests compare the whole list, so an extra or
   * missing broadcast fails them.
   */
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp()
  {
    Host.start();
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
    filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(PREFIX + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // Drops PREFIX and the ten characters of "broadcast.", so PREFIX + "broadcast.ERROR" is
        // recorded as "ERROR".
        broadcasts.add(intent.getAction().substring(PREFIX.length() + 10));
      }
    }, filter);
  }

  /**
   * Builds an unsaved playlist of size tracks named track0.wav upward, with no titles,
   * descriptions or types; the stepping tests rely on it starting at index 0.
   */
  private static Playlist playlist(int size, Playlist.RepeatMode repeatMode)
  {
    String[] files = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "track" + i + ".wav";
    }
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list");
    expander.repeatMode = repeatMode;
    return expander.setTracks(files, null, null, null).build();
  }

  private void send(String action, String filename, long maxAge)
  {
    // Addresses the manager class directly; startService only records the intent until Host.until
    // delivers it.
    Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio568308_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", filename);
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    app.startService(intent);
  }

  private void await(int count)
  {
    // Gives up after five seconds even when fewer broadcasts have come, and the assertions that
    // follow then fail on the list or the status.
    Host.until(() -> broadcasts.size() >= count, 5000);
  }

  @Test
  public void managerLoadsFreshListsAndRejectsStaleOnes() throws Exception
  {
    // Saved just now, so it is well within the one-day limit of 86400000 ms.
    new Playlist.PlaylistLoader(playlist(2, Playlist.RepeatMode.OFF)).save(app, "list.json");
    send("LOAD", "list.json", 86400000L);
    await(1);
    assertEquals(PlaylistStatus.FRESH, Audio568308_PlaylistManager.readStatus(app));
    assertEquals(2, Audio568308_PlaylistManager.getLastPlaylist().size());

    // A list saved two days ago is stale for a one-day limit, and fine with no limit.
    String json = "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"id\":\"old\",\"items\":[]}";
    try (FileOutputStream out = app.openFileOutput("old.json", 0)) {
      out.write(json.getBytes("UTF-8"));
    }
    send("LOAD", "old.json", 86400000L);
    await(2);
    assertEquals(PlaylistStatus.STALE, Audio568308_PlaylistManager.readStatus(app));
    app.startService(Audio568308_PlaylistManager.createLoadIntent(app, "old.json"));
    await(3);
    // One broadcast per load, in the order sent: the fresh list, the refused stale one, then the
    // same stale file accepted.
    assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), broadcasts);
    assertEquals("old", Audio568308_PlaylistManager.getLastPlaylist().id);
  }

  @Test
  public void cancelWinsOverALoadAndSavingWithoutNameFails() throws Exception
  {
    Audio568308_PlaylistManager.setLastPlaylist(playlist(1, Playlist.RepeatMode.OFF));
    // A last playlist is set but no file name is given, so saving reports ERROR and leaves
    // ERROR_SAVING as the status.
    send("SAVE", null, 0);
    await(1);
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio568308_PlaylistManager.readStatus(app));

    new Playlist.PlaylistLoader(playlist(2, Playlist.RepeatMode.OFF)).save(app, "list.json");
    // Both intents are recorded before either runs, so the cancel reaches the service before the
    // load, which then ends as CANCELLED_LOADING with a second ERROR broadcast.
    send("CANCEL", null, 0);
    send("LOAD", "list.json", 0);
    await(2);
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio568308_PlaylistManager.readStatus(app));
    assertEquals(List.of("ERROR", "ERROR"), broadcasts);
  }

  @Test
  public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
  {
    Playlist off = playlist(3, Playlist.RepeatMode.OFF);
    // With OFF, stepping past either end returns -1: back from index 0 here, and forward from the
    // last index, 2, below, where the index stays put.
    assertEquals(-1, off.previous());
    off.setCurrentIndex(2);
    assertEquals(-1, off.next(Playlist.AdvanceType.MANUAL));
    assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(2, off.getCurrentIndex());

    Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
    // ONE_TRACK repeats the track only on an automatic advance: 0 stays 0, while a manual next
    // moves 0 to 1.
    assertEquals(0, one.next(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(1, one.next(Playlist.AdvanceType.MANUAL));

    Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
    // ALL_TRACKS wraps both ways with size 3: back from 0 lands on 2, and an automatic next from 2
    // wraps to 0.
    assertEquals(2, all.previous());
    assertEquals(0, all.next(Playlist.AdvanceType.AUTOMATIC));
  }

  @Test
  public void shuffleVisitsEveryTrackOnceInItsOrder()
  {
    Playlist list = playlist(6, Playlist.RepeatMode.OFF);
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // shuffleOrder is read as the play order; starting from its first entry, each manual next must
    // return the entry that follows.
    list.shuffle();
    list.setCurrentIndex(list.shuffleOrder.get(0));
    HashSet<Integer> seen = new HashSet<>(List.of(list.getCurrentIndex()));
    for (int i = 1; i < 6; i++) {
      assertEquals((int) list.shuffleOrder.get(i), list.next(Playlist.AdvanceType.MANUAL));
      seen.add(list.getCurrentIndex());
    }
    // Six distinct indexes over six steps show that no track is repeated or skipped.
    assertEquals(6, seen.size());
    assertEquals(-1, list.next(Playlist.AdvanceType.AUTOMATIC));
    // After the last entry, with OFF there is no next, and previous steps back to the fifth entry
    // of the order rather than to the neighbouring list index.
    assertEquals((int) list.shuffleOrder.get(4), list.previous());
  }
}
