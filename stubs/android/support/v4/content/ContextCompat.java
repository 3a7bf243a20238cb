// Stand-in for the support library's ContextCompat (not served by the registry): the called
// members only, handing on to the framework's Context.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat
{
  public static int checkSelfPermission(Context context, String permission)
  {
    return context.checkSelfPermission(permission);
  }

  public static ComponentName startForegroundService(Context context, Intent intent)
  {
    // No pre-26 startService fallback.
    return context.startForegroundService(intent);
  }
}
