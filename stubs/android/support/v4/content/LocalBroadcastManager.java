// Stand-in for the support library's LocalBroadcastManager (not served by the registry): delivers
// each broadcast, on the main thread, to every receiver whose IntentFilter matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager
{
  private static LocalBroadcastManager instance;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

  private LocalBroadcastManager(Context context)
  {
    this.context = context;
  }

  public static synchronized LocalBroadcastManager getInstance(Context context)
  {
    Context app = context.getApplicationContext();
    if ((instance == null) || (instance.context != app)) {
      instance = new LocalBroadcastManager(app);
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    // Keeps one filter per receiver, so registering a receiver again replaces its earlier filter,
    // whereas the support library keeps and matches every filter a receiver was registered with.
    receivers.put(receiver, filter);
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver)
  {
    receivers.remove(receiver);
  }

  public synchronized boolean sendBroadcast(final Intent intent)
  {
    boolean matched = false;
    for (final Map.Entry<BroadcastReceiver, IntentFilter> entry : new ArrayList<>(receivers.entrySet())) {
      if (entry.getValue().match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
          intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
        matched = true;
        handler.post(new Runnable()
        {
          public void run()
          {
            // A receiver removed before delivery gets nothing, as with the system's.
            synchronized (LocalBroadcastManager.this) {
              if (!receivers.containsKey(entry.getKey())) {
                return;
              }
            }
            entry.getKey().onReceive(context, intent);
          }
        });
      }
    }
    return matched;
  }
}
