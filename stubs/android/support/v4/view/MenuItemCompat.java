// Stand-in for the support library's menu-item helper: hands the action view on to the framework's
// MenuItem, which shows the refresh item's progress.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat
{
  public static MenuItem setActionView(MenuItem item, int resId)
  {
    return item.setActionView(resId);
  }

  public static MenuItem setActionView(MenuItem item, View view)
  {
    return item.setActionView(view);
  }
}
