/*
 * Each test starts the host and AudioService, then launches the screen with launch(rows), which
 * waits for that many rows. It then acts through click, menu or intents sent to the service. Each
 * helper ends with Host.settle so queued work runs before the asserts. advance moves the main
 * looper's clock so playback progresses, and Host.DURATION serves as the track length. The last
 * two tests check the track-end rules without the screen, and formatTime at its edges.
 */
package com.bravenix.sholawat.walisongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playback action through the screen and the player service as the app joins them; the main
 * looper's clock moves playback on. Then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String[] TITLES = {"Sholawat Badar", "Sholawat Nariyah", "Sholawat Tibbil Qulub"};

  private final Application app = RuntimeEnvironment.getApplication();
  private Audio568308 activity;
  private AudioService service;

  @Before
  public void setUp()
  {
    Host.start();
    service = Host.service(AudioService.class);
  }

  private void launch(int rows) throws Exception
  {
    activity = Host.<Audio568308>launch().get();
    Host.until(() -> rows().getChildCount() == rows, 5000);
  }

  private ViewGroup rows()
  {
    return activity.findViewById(R.id.recycler);
  }

  private void click(View view)
  {
    view.performClick();
    Host.settle();
  }

  private void click(int id)
  {
    click(activity.findViewById(id));
  }

  private void menu(int id)
  {
    shadowOf(activity).clickMenuItem(id);
    Host.settle();
  }

  private static void advance(long millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    Host.settle();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  // The current track's row is tinted.
  private boolean marked(int row)
  {
    // The cast relies on onBindViewHolder always setting a colour background, either the tint or
    // transparent.
    return ((ColorDrawable) rows().getChildAt(row).getBackground()).getColor() != 0;
  }

  private boolean shown(int id)
  {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void tapOnRowPlaysIt() throws Exception
  {
    launch(3);
    click(rows().getChildAt(1));
    assertEquals(TITLES[1], text(R.id.track_title));
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
    assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    // Host.DURATION formats as "0:03"; after 1500 ms formatTime truncates to whole seconds, 1500 /
    // 1000 = 1, giving "0:01".
    assertEquals("0:03", text(R.id.time_total));
    advance(1500);
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void pauseBlinksTheTimeAndPlayResumes() throws Exception
  {
    launch(3);
    click(rows().getChildAt(0));
    advance(1000);
    click(R.id.pause);
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    // After 500 ms paused, the current time is invisible: the blink that marks a pause.
    advance(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(shown(R.id.pause) && shown(R.id.time_current));
    // Resumed where it paused, not started again.
    assertEquals("0:01", text(R.id.time_current));
    // The position must be at least the 1000 ms played before the pause.
    assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);
  }

  @Test
  public void nextAndPreviousChangeTheTrack() throws Exception
  {
    launch(3);
    click(rows().getChildAt(0));
    click(R.id.next);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertEquals(TITLES[1], text(R.id.track_title));
    assertTrue(marked(1) && !marked(0));
    click(R.id.prev);
    assertEquals(0, service.getPlaylist().getCurrentIndex());
    assertEquals(TITLES[0], text(R.id.track_title));
    assertTrue(service.isPlaying());
  }

  @Test
  public void draggingTheSeekBarMovesPlayback() throws Exception
  {
    launch(3);
    click(rows().getChildAt(0));
    SeekBar bar = activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag does; 2000 ms then reads as 2
    // seconds and "0:02".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    Host.settle();
    assertEquals(2, service.getCurrentPosition() / 1000);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void stopResetsTheBarAndClearsTheTitle() throws Exception
  {
    launch(3);
    click(rows().getChildAt(0));
    advance(1500);
    menu(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("", text(R.id.track_title));
    assertTrue(shown(R.id.play));
  }

  @Test
  public void trackEndFollowsShuffleOrderAndRepeat() throws Exception
  {
    launch(3);
    click(R.id.indicator_shuffle);
    menu(R.id.repeat_mode_all);
    click(rows().getChildAt(0));
    Playlist playlist = service.getPlaylist();
    // The track after 0 in the shuffle order, wrapping at 3. For example, order [1,2,0] puts 0 at
    // index 2, (2 + 1) % 3 = 0, so next is track 1.
    int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 3);
    advance(Host.DURATION);
    assertEquals(next, playlist.getCurrentIndex());
    assertEquals(TITLES[next], text(R.id.track_title));
    assertTrue(service.isPlaying());
  }

  @Test
  public void missingAssetShowsTheError() throws Exception
  {
    // A one-track playlist naming an asset that is not there, saved as the screen's playlist file,
    // so tapping it must show the error and leave the service stopped.
    Playlist playlist = new Playlist.PlaylistExpander("Audio568308/playlist_0", "Audio568308/playlist_0")
        .addTracks(new String[] {"missing.wav"}, new String[] {"Lost"}, null, null).build();
    new Playlist.PlaylistLoader(playlist).save(app, "Audio568308_playlist.json");
    launch(1);
    click(rows().getChildAt(0));
    assertEquals("Unable to play Lost", text(R.id.track_title));
    assertTrue(service.isStopped() && shown(R.id.play));
  }

  @Test
  public void trackEndByRepeatMode()
  {
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
    // From the last track: OFF stops, ONE_TRACK plays it again, ALL_TRACKS wraps to the first.
    int[] expected = {-1, 1, 0};
    for (int i = 0; i < modes.length; i++) {
      Playlist playlist = new Playlist.PlaylistExpander("p", "p")
          .addTracks(new String[] {"sholawat_1.wav", "sholawat_2.wav"}, null, null, null).build();
      playlist.repeatMode = modes[i];
      service.setPlaylist(playlist);
      // Plays index 1, the last of the two tracks, so the track end tests each repeat mode's rule
      // at the list's end.
      app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
          .putExtra("com.bravenix.sholawat.walisongo.extra.TRACK_INDEX", 1));
      Host.settle();
      advance(Host.DURATION);
      // -1 stands for "not playing", so OFF passes only when the service has stopped.
      assertEquals(modes[i].name(), expected[i], service.isPlaying() ? playlist.getCurrentIndex() : -1);
    }
  }

  @Test
  public void formatTimeBoundaries()
  {
    // 59999 ms truncates to 59 seconds, "0:59"; 3600000 ms is exactly one hour, so the hour form
    // is used.
    assertEquals("0:00", TimeFormatUtils.formatTime(0));
    assertEquals("0:59", TimeFormatUtils.formatTime(59999));
    assertEquals("1:00:00", TimeFormatUtils.formatTime(3600000));
  }
}
