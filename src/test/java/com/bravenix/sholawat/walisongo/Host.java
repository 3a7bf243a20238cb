package com.bravenix.sholawat.walisongo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device's part under Robolectric, which records started and bound services but runs
 * none: each started intent goes to one instance per service class, a bind gets that service's
 * own binder, each media source lasts three seconds, and external storage is mounted. Dialogs
 * are shown as a device shows them through ShadowHostActivity, which robolectric.properties
 * registers for every run.
 */
public final class Host
{
  /**
   * Every media source reports this many milliseconds, and tests that reach the end of a track
   * depend on it.
   */
  public static final int DURATION = 3000;

  /**
   * One controller per service class, so repeated starts and the bind all reach the same instance.
   * It is static and survives between tests until start() clears it.
   */
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Never reset, so every startCommand gets a new id, counting from 1.
   */
  private static int startId;

  /**
   * Call before launching anything. The binder handed out below comes from the fresh AudioService
   * that service() creates after the clear.
   */
  public static void start()
  {
    services.clear();
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    // The player is the only service that the app binds.
    shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    // Duration 3000 ms and no preparation delay, so prepare completes as soon as the looper runs.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /**
   * Creates the service, running onCreate, on first request and returns that same instance until
   * the next start().
   */
  @SuppressWarnings("unchecked")
  public static synchronized <T extends Service> T service(Class<T> type)
  {
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null) {
      controller = Robolectric.buildService(type).create();
      services.put(type, controller);
    }
    return (T) controller.get();
  }

  /**
   * Starts the launcher activity that the manifest names, as the home screen would.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The unchecked cast holds only when the caller's T is the manifest's launcher class;
    // otherwise the mismatch surfaces where the caller uses the result.
    Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    // Services started from onCreate or onResume are only queued by setup, so settling delivers
    // them before the caller looks.
    settle();
    return controller;
  }

  // Hands each started intent to its service; true when there was one.
  private static boolean deliver() throws ClassNotFoundException
  {
    boolean delivered = false;
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    // getNextStartedService removes each intent, so the loop drains the queue and no intent is
    // delivered twice.
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
      // Robolectric lists each bind among the started services too; the app binds with START.
      if ("com.bravenix.sholawat.walisongo.audio.action.START".equals(intent.getAction())) {
        continue;
      }
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      service(type);
      ((ServiceController<?>) services.get(type)).withIntent(intent).startCommand(0, ++startId);
      delivered = true;
    }
    return delivered;
  }

  /**
   * Runs the started services and the main looper until the condition holds or the time is up;
   * worker threads run on their own meanwhile.
   */
  public static boolean until(BooleanSupplier condition, long timeoutMillis)
  {
    // Wall-clock deadline. On timeout this returns false rather than failing, so the caller's next
    // assertion reports it.
    long end = System.currentTimeMillis() + timeoutMillis;
    try {
      while (true) {
        deliver();
        // The device's clock moves on with the wait, so frames are drawn and playback advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        if (condition.getAsBoolean() || (System.currentTimeMillis() > end)) {
          // Checked again so a condition that turns true on the last round still counts.
          return condition.getAsBoolean();
        }
        // Real time passes for worker threads, since the looper's clock only moves by idleFor.
        Thread.sleep(10);
      }
    } catch (ClassNotFoundException | InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Runs until nothing has happened for a few rounds.
   */
  public static void settle()
  {
    // An array so the lambda can keep the count across rounds.
    final int[] quiet = {0};
    until(() -> {
      try {
        boolean busy = deliver() || !shadowOf(Looper.getMainLooper()).isIdle();
        quiet[0] = busy ? 0 : quiet[0] + 1;
        // Five quiet rounds in a row, each after a 10 ms idle. A timeout here is not reported.
        return quiet[0] >= 5;
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }, 5000);
  }
}
