/*
 * A Host is built once per test, before any intent is sent. Its constructor resets the
 * process-wide LocalBroadcastManager, allows the network through NetworkPolicy, makes AsyncTask
 * executors run inline and registers one receiver that appends each matching broadcast to
 * broadcasts. start hands an intent to deliver, which finds or creates the service's controller in
 * running, and then calls run. run repeats passes over started services, loopers and self-stopped
 * services until a pass finds nothing to do. Tests then read broadcasts by action and reach live
 * service instances through service.
 */
package com.velnovex.LaurenDaigleSongOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Android's part, under Robolectric: starts services from intents as Android does, runs every
 * service they start, lets their worker loopers and the main looper run until nothing is left,
 * and records every local broadcast of the app's actions. An AsyncTask's background work runs at
 * once on the thread that executes it; its result comes through the main looper, as on Android.
 */
final class Host {
  /**
   * Ends with a dot so that PACKAGE + "FileDownloader.broadcast.ERROR" forms the full action;
   * broadcasts(String) and the tests rely on this join.
   */
  static final String PACKAGE = "com.velnovex.LaurenDaigleSongOffline.";
  /**
   * Only these actions reach the recording receiver, so a broadcast with any other action never
   * shows up in broadcasts.
   */
  private static final String[] ACTIONS = {
    "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
    "AudioCache.broadcast.SAVED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE",
    "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.CANCELLED",
    "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
    "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
    "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR",
    "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR",
    "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR",
    "Audioplayer_1595457432_cbc5a6be95.PlaylistManager.broadcast.PLAYLIST_LOADED",
    "Audioplayer_1595457432_cbc5a6be95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    "Audioplayer_1595457432_cbc5a6be95.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    "Audioplayer_1595457432_cbc5a6be95.PlaylistManager.broadcast.PLAYLIST_SAVED",
    "Audioplayer_1595457432_cbc5a6be95.PlaylistManager.broadcast.ERROR",
  };

  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Keyed by service class name, so there is at most one instance per service, as on Android. An
   * entry leaves on stop or self-stop, so the next intent creates a new instance.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Pre-incremented on each delivery, so the first onStartCommand gets 1 and every later one gets
   * a new id.
   */
  private int startId;

  Host() throws ReflectiveOperationException
  {
    // LocalBroadcastManager and NetworkPolicy are one per process: each host begins with new ones,
    // as a new process.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    // Clearing the static field makes getInstance build a new manager for this app, so receivers
    // registered by an earlier test no longer get broadcasts.
    instance.setAccessible(true);
    instance.set(null, null);
    NetworkPolicy.setAllowed(true);
    // doInBackground then runs on the calling thread, while onPostExecute still waits on the main
    // looper until run idles it.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    IntentFilter filter = new IntentFilter();
    for (String action : ACTIONS) { filter.addAction(PACKAGE + action); }
    // Intents without categories still match the filter; adding the default category lets
    // broadcasts that carry it match as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Broadcasts sent with sendBroadcast are delivered through the main looper, so they are
        // recorded only once that looper is idled, for example in run.
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** Starts the service that the intent names, as startService does, and runs until nothing is left. */
  Host start(Intent intent)
  {
    deliver(intent);
    run();
    return this;
  }

  /** Hands the intent to its service, creating the service when it doesn't run; nothing else runs. */
  void deliver(Intent intent)
  {
    controller(intent).withIntent(intent).startCommand(0, ++startId);
  }

  /** What the service's onBind hands a client that binds with the intent. */
  IBinder bind(Intent intent)
  {
    // The service is created first if it isn't running; the binder comes straight from onBind,
    // with no ServiceConnection involved.
    return controller(intent).get().onBind(intent);
  }

  /** Stops a running service, as stopService does, and runs until nothing is left. */
  void stop(Class<? extends Service> service)
  {
    // The service must be running, or remove returns null and the call fails.
    running.remove(service.getName()).destroy();
    run();
  }

  <T extends Service> T service(Class<T> service)
  {
    // The service must be running; this is the live instance, not a copy.
    return service.cast(running.get(service.getName()).get());
  }

  /** The broadcasts of the action, which is given without the package prefix. */
  List<Intent> broadcasts(String action)
  {
    List<Intent> result = new ArrayList<>();
    for (Intent broadcast : broadcasts) {
      if ((PACKAGE + action).equals(broadcast.getAction())) { result.add(broadcast); }
    }
    return result;
  }

  /**
   * Runs every service started on the way and the loopers until nothing is left, and destroys
   * each service that stopped itself.
   */
  void run()
  {
    boolean busy = true;
    while (busy) {
      busy = false;
      // busy is set in the update clause, so it becomes true only after an intent was actually
      // delivered.
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
        deliver(next);
      }
      // Idling one looper can post to another that was idled earlier in this pass; the outer loop
      // catches that in its next pass.
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
      // Worker loopers idled after the main looper may have posted results to it, such as an
      // AsyncTask's onPostExecute.
      busy |= !shadowOf(Looper.getMainLooper()).isIdle();
      for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
        ServiceController<? extends Service> controller = it.next();
        // A service that called stopSelf is destroyed here, as Android would destroy it. Removing
        // it through the iterator is the only way to drop it during this loop.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
          it.remove();
          controller.destroy();
          busy = true;
        }
      }
    }
  }

  private ServiceController<? extends Service> controller(Intent intent)
  {
    // The intent must name its component explicitly, or getComponent returns null and this line
    // fails.
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = running.get(name);
    if (controller == null) {
      try {
        // create runs onCreate with this first intent; the controller is stored only after
        // creation succeeds.
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      }
      catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("No service " + name, e);
      }
      running.put(name, controller);
    }
    return controller;
  }
}
