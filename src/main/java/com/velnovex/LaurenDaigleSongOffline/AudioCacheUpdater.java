/*
 * Marks one URL as downloaded in a cache file and writes the file back. Only SET_DOWNLOADED is
 * handled. The map comes from AudioCacheService.getCache, or else from AudioCacheLoader.read, and
 * the result goes out as a local broadcast. Like AudioCacheSaver, it enters the foreground in
 * onCreate.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded, with PATH's file name, in the cache file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the one read from the file),
 * writes that file and broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Started with startForegroundService, so the service must enter the foreground at once.
    AudioCacheSaver.startForegroundNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Any other action is dropped without a broadcast.
    if (!"com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.KEY");
    String path = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.PATH");
    // The broadcast is built as SAVED and turned into ERROR in the catch block, so one send at the
    // end covers both outcomes.
    Intent broadcast = new Intent("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.SAVED");
    try {
      // Using the registered map keeps the in-memory map and the file alike. When no map is
      // registered and the file is missing, read throws FileNotFoundException, an IOException, and
      // the result is ERROR.
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache == null) {
        cache = AudioCacheLoader.read(this, filename);
      }
      // Only the last segment of PATH is kept, since the map builds full paths from its directory
      // and the file name.
      cache.setFileName(key, new File(path).getName());
      cache.setDownloaded(key, true);
      AudioCacheSaver.write(this, filename, cache);
      // SAVED carries the extras of the request: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
      broadcast.putExtras(intent);
    }
    catch (IOException | ClassNotFoundException | ClassCastException e) {
      e.printStackTrace();
      broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.ERROR");
      // The ERROR broadcast carries only KEY, not the other extras of the request.
      broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.KEY", key);
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
