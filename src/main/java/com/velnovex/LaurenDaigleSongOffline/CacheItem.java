/*
 * Holds one cache entry's state in public fields that AudioCacheMap changes under its lock; a new
 * item is READY, with progress 0, not downloaded and with an empty file name.
 */
package com.velnovex.LaurenDaigleSongOffline;

import java.io.Serializable;

/**
 * One cached audio file: its status, download progress, whether it is downloaded, and the name of
 * its file in the cache directory.
 */
public class CacheItem implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public Status status = Status.READY;
  public int progress;
  /**
   * Kept apart from status; AudioCacheMap.isAvailable reads only this flag.
   */
  public boolean downloaded;
  public String fileName = "";

  /**
   * An item with no file, for a URL that no map holds.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
