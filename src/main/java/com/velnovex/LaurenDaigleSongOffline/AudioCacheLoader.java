/*
 * Reads one serialized AudioCacheMap from the app's private file named by the FILENAME extra on
 * the IntentService worker thread. It hands the map to AudioCacheService.registerCache under that
 * name and sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 * AudioCacheUpdater also uses the static read when no map is registered.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME, registers its map under that name (AudioCacheService.registerCache)
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
    String result;
    try {
      // registerCache is reached only when read returns, so a missing or unreadable file registers
      // nothing.
      AudioCacheService.registerCache(filename, read(this, filename));
      result = "LOADED";
    }
    catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    }
    catch (IOException | ClassNotFoundException | ClassCastException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", filename);
    // The request's MERGE_AND_DELETE flag, false when absent, goes back unchanged with the result.
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
  {
    try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
      return (AudioCacheMap) in.readObject();
    }
  }
}
