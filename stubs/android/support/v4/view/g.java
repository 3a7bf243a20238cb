// Stand-in for the support library's obfuscated menu-item helper, kept under the short name the
// code calls: b(MenuItem) shows the refresh item's progress, a(MenuItem) ends it.
package android.support.v4.view;

import android.view.MenuItem;

import com.bravenix.sholawat.walisongo.R;

public class g
{
  public static void b(MenuItem item)
  {
    item.setActionView(R.layout.refresh_progress);
  }

  public static void a(MenuItem item)
  {
    item.setActionView(null);
  }
}
