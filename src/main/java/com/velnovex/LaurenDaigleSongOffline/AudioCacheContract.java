/*
 * Declares what a bound client may call on the audio cache, each call keyed by an item's URL:
 * setters for its status, progress and pinned flag, download and delete requests that return a
 * boolean, and queries for the item, its presence, its availability and its paths.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a client that binds to it: the state of the cached items of
 * the current cache file, downloads and deletes.
 */
public interface AudioCacheContract {

  void setItemState(String url, CacheItem.Status status);

  void setItemProgress(String url, int progress);

  void setItemProgressAndState(String url, int progress, CacheItem.Status status);

  void setItemPinned(String url, boolean pinned);

  boolean requestDownloadNoAutoplay(String url);

  boolean requestDownload(String url, boolean ignoreCache, boolean autoplay, PendingIntent onDownloaded);

  boolean deleteCache(String url);

  CacheItem getItem(String url);

  boolean hasItem(String url);

  boolean isItemAvailable(String url);

  String getCachePath(String url);

  String getItemFilePath(String url);
}
