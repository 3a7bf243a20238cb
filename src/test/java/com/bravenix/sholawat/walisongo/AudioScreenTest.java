/*
 * Drives the Audio568308 screen through an ActivityController. launch waits until the list shows
 * at least three rows. restart runs the teardown callbacks and launches a fresh instance, to check
 * what persists across it: the playlist file status, shuffle and repeat. marked identifies the
 * current row by a non-zero ColorDrawable background, the tint TrackListAdapter sets. Menus come
 * from the shadow activity's options menu, and selections are made either by id or by passing menu
 * items to the activity.
 */
package com.bravenix.sholawat.walisongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
  private ActivityController<Audio568308> controller;
  private Audio568308 activity;

  @Before
  public void setUp() throws Exception
  {
    Host.start();
    launch();
  }

  private void launch() throws Exception
  {
    controller = Host.launch();
    activity = controller.get();
    // The wait's result is not asserted here; tests that depend on a row count assert it
    // themselves.
    Host.until(() -> rows().getChildCount() >= 3, 5000);
  }

  private void restart() throws Exception
  {
    // Runs the old instance's callbacks in lifecycle order and lets pending work settle before a
    // new instance is launched.
    controller.pause().stop().destroy();
    Host.settle();
    launch();
  }

  private RecyclerView rows()
  {
    return activity.findViewById(R.id.recycler);
  }

  private boolean marked(int row)
  {
    Drawable background = rows().getChildAt(row).getBackground();
    // Unmarked rows get Color.TRANSPARENT, which is 0, so any non-zero colour counts as marked.
    return (background instanceof ColorDrawable) && (((ColorDrawable) background).getColor() != 0);
  }

  private Menu optionsMenu()
  {
    return shadowOf(activity).getOptionsMenu();
  }

  @Test
  public void startShowsTitleRowsAndControls()
  {
    assertEquals("Sholawat Walisongo", activity.getActionBar().getTitle());
    assertEquals("Sholawat Nariyah", ((TextView) rows().getChildAt(1).findViewById(R.id.item_title)).getText());
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText());
    assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
  }

  @Test
  public void firstStartExpandsAndSavesThenLaterStartLoadsAndRefreshExpands() throws Exception
  {
    // The first start leaves the status SAVED and the playlist file on disk. The restart must load
    // it, still SAVED, and show the same three rows.
    assertEquals(PlaylistStatus.SAVED, Audio568308_PlaylistManager.readStatus(activity));
    File saved = activity.getFileStreamPath("Audio568308_playlist.json");
    assertTrue(saved.exists());

    restart();
    assertEquals(PlaylistStatus.SAVED, Audio568308_PlaylistManager.readStatus(activity));
    assertEquals(3, rows().getChildCount());

    MenuItem refresh = optionsMenu().findItem(R.id.refresh);
    // While a refresh runs, the refresh item shows an action view; once it finishes the view is
    // cleared and the three rows remain.
    optionsMenu().performIdentifierAction(R.id.refresh, 0);
    assertNotNull(refresh.getActionView());
    Host.until(() -> refresh.getActionView() == null, 5000);
    assertNull(refresh.getActionView());
    assertEquals(3, rows().getChildCount());
  }

  @Test
  public void shuffleAndRepeatFollowButtonsAndMenusAndSurviveRestart() throws Exception
  {
    ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
    ImageView repeat = activity.findViewById(R.id.indicator_repeat);
    // The filter before any click is the inactive tint, so after toggling shuffle the filter must
    // differ from it.
    Object inactive = shuffle.getColorFilter();
    shuffle.performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertNotEquals(inactive, shuffle.getColorFilter());

    repeat.performClick();
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    // One click on repeat switches to repeating the current song, shown by the repeat-one icon.
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

    optionsMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
    // Called by hand so the menu's checked items reflect the current modes before they are read.
    activity.onPrepareOptionsMenu(optionsMenu());
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

    restart();
    activity.onPrepareOptionsMenu(optionsMenu());
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    assertNotEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
  }

  @Test
  public void nextAndPreviousMoveTheMarkedRowWhileNothingPlays()
  {
    // Row 0 is marked before anything plays, and next and prev move the mark with no playback.
    assertTrue(marked(0));
    activity.findViewById(R.id.next).performClick();
    Host.settle();
    assertTrue(marked(1));
    activity.findViewById(R.id.prev).performClick();
    Host.settle();
    assertTrue(marked(0));
  }

  @Test
  public void shareSendsTrackLabelsAndGotoCurrentTrackScrollsToThePlayingRow() throws Exception
  {
    optionsMenu().performIdentifierAction(R.id.share, 0);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("Listening to Sholawat Badar", sent.getStringExtra(Intent.EXTRA_TEXT));

    // A real context menu built for row 2. Item 2 is selected, then every item in group 4, and the
    // started activity must carry row 2's label.
    ContextMenu menu = new ContextMenuBuilder(activity);
    rows().getChildAt(2).createContextMenu(menu);
    activity.onContextItemSelected(menu.findItem(2));
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == 4) {
        activity.onContextItemSelected(menu.getItem(i));
      }
    }
    sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("Listening to Sholawat Tibbil Qulub", sent.getStringExtra(Intent.EXTRA_TEXT));

    optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
    // Nothing has played yet, so going to the current track shows this toast.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    // A saved list longer than the screen: the third row plays, the list is moved to its end.
    controller.pause().stop().destroy();
    Host.settle();
    // Nine tracks that cycle through three asset files, titled "Track 0" to "Track 8", make a list
    // longer than the screen.
    String[] files = new String[9];
    String[] titles = new String[9];
    for (int i = 0; i < files.length; i++) {
      files[i] = "sholawat_" + (i % 3 + 1) + ".wav";
      titles[i] = "Track " + i;
    }
    new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio568308/playlist_0", "Audio568308/playlist_0")
        .addTracks(files, titles, null, null).build()).save(activity, "Audio568308_playlist.json");
    launch();
    rows().getChildAt(2).performClick();
    Host.settle();
    rows().setSelection(8);
    Host.settle();
    assertTrue(rows().getFirstVisiblePosition() > 2);

    // An unchanged toast count shows that going to the current track scrolled the list back to row
    // 2 without a toast.
    int toasts = ShadowToast.shownToastCount();
    optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
    Host.settle();
    assertTrue(rows().getFirstVisiblePosition() <= 2 && rows().getLastVisiblePosition() >= 2);
    assertEquals(toasts, ShadowToast.shownToastCount());
  }

  @Test
  public void stateSurvivesAConfigurationChange()
  {
    // Recreates the activity as a configuration change does; the rows, the empty track title and
    // the refresh item must all come back.
    controller.recreate();
    activity = controller.get();
    Host.until(() -> rows().getChildCount() == 3, 5000);
    assertEquals(3, rows().getChildCount());
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText());
    assertNotNull(optionsMenu().findItem(R.id.refresh));
  }
}
