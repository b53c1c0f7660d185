/*
 * Callback keyed by an item's URL that receives its new status.
 */
package com.velnovex.LaurenDaigleSongOffline;

/**
 * Told of every status change of a cached item.
 */
public interface StatusListener {

  void onStatusChanged(String url, CacheItem.Status status);
}
