/*
 * Launches the manifest's launcher activity through Host, waits for the list to fill, and prints
 * the screen's text and button states. It reads the title, each row's title and description, the
 * playing track, the current and total times and whether the seek bar is enabled. It then draws
 * the whole window into a PNG. Native graphics mode is what makes that drawing produce real
 * pixels.
 */
package com.bravenix.sholawat.walisongo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host, prints what the screen shows and writes a
 * screenshot to target/screen.png. Not a test: README's start command picks it with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  @Test
  public void run() throws Exception
  {
    Host.start();
    Audio568308 activity = Host.<Audio568308>launch().get();
    ViewGroup list = activity.findViewById(R.id.recycler);
    // Waits up to ten seconds for the first row; on a timeout it goes on and prints whatever is
    // shown.
    Host.until(() -> list.getChildCount() > 0, 10000);

    System.out.println("Title: " + activity.getActionBar().getTitle());
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView title = list.getChildAt(i).findViewById(R.id.item_title);
      TextView description = list.getChildAt(i).findViewById(R.id.item_description);
      System.out.println("Row " + (i + 1) + ": " + title.getText() + " - " + description.getText());
    }
    System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
        + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
        + ", seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
    // Each button is printed under its resource entry name, the id name from the layout.
    for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
      ImageButton button = activity.findViewById(id);
      System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
          + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the picture covers the window as
    // launched.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory of the run.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screen.png");
  }
}
