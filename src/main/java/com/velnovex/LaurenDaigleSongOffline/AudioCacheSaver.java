/*
 * Persists one registered cache map. onCreate puts the service in the foreground, and
 * onHandleIntent takes the map from AudioCacheService.getCache and serializes it into the app's
 * private file of the same name. It then sends a local broadcast ending in SAVED or ERROR, with
 * FILENAME. AudioCacheUpdater shares the static write and startForegroundNotification.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, and broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

  /**
   * AudioCacheUpdater posts its foreground notification through the same method, so both services
   * use this id and share one notification slot.
   */
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Started with startForegroundService, so the service must enter the foreground at once.
    startForegroundNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    // The result stays ERROR unless the write completes; a missing map skips the write and leaves
    // the file as it was.
    String result = "ERROR";
    if (cache != null) {
      try {
        write(this, filename, cache);
        result = "SAVED";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static void write(Context context, String filename, AudioCacheMap cache) throws IOException
  {
    // MODE_PRIVATE replaces any existing file of that name, and serializing the map takes its lock
    // through its writeObject.
    try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
      out.writeObject(cache);
    }
  }

  static void startForegroundNotification(Service service)
  {
    // Posts on the notification channel audio_cache, with the system download icon and a title
    // from string resources.
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
      .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .build());
  }
}
