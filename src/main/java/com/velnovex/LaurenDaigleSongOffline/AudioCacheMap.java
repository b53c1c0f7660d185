/*
 * Keeps cache entries by URL in an access-ordered LinkedHashMap that is bounded by a capacity.
 * Every setter goes through item, which creates a missing entry and then calls trim. Adding past
 * the capacity therefore evicts the least recently used entries, deletes their files and reports
 * each deletion to deleteListener. Public methods lock the map itself, and merge and writeObject
 * take the same lock, so merging and serialization see a consistent map.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URL, in the order they were last used. It keeps at most its capacity of
 * items: past it, the least recently used item goes and its file is deleted.
 */
public class AudioCacheMap implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * With capacity 0, trim evicts at once any entry that item adds, so EMPTY stays empty and
   * getItem on it always returns a fresh CacheItem.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public interface DeleteListener {
    void onDeleteResult(String url, String path, boolean success);
  }

  /**
   * Both listeners are transient, so a map read back from a file has them null until they are set
   * again, and its status changes and deletions go unreported until then.
   */
  public transient StatusListener statusListener;
  public transient DeleteListener deleteListener;

  private final int capacity;
  /**
   * The third argument true orders entries by access: get and put move an entry to the end, so the
   * first entry in iteration is the least recently used. containsKey, used by hasItem, does not
   * reorder.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int capacity, DeleteListener deleteListener)
  {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  public synchronized boolean hasItem(String url)
  {
    return items.containsKey(url);
  }

  public synchronized CacheItem getItem(String url)
  {
    // An item returned for an unknown URL is not stored, so changes to it are lost; getFileName
    // and getPath then see an empty file name.
    CacheItem item = items.get(url);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized void setStatus(String url, CacheItem.Status status)
  {
    // Setting a status on an unknown URL creates its entry, which may evict the eldest one; the
    // listener is called while the lock is still held.
    item(url).status = status;
    if (statusListener != null) { statusListener.onStatusChanged(url, status); }
  }

  public synchronized void setProgress(String url, int progress)
  {
    item(url).progress = progress;
  }

  public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status)
  {
    setProgress(url, progress);
    setStatus(url, status);
  }

  public synchronized void setDownloaded(String url, boolean downloaded)
  {
    item(url).downloaded = downloaded;
  }

  public synchronized boolean isAvailable(String url)
  {
    CacheItem item = items.get(url);
    return item != null && item.downloaded;
  }

  public synchronized void setFileName(String url, String fileName)
  {
    item(url).fileName = fileName;
  }

  public synchronized String getFileName(String url)
  {
    return getItem(url).fileName;
  }

  public synchronized String getPath(String url)
  {
    return path(getItem(url));
  }

  /**
   * Not synchronized, as it reads no map state; every path the map builds is this directory plus
   * an item's file name.
   */
  public String getDirectory()
  {
    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    return new File(music, "LaurenDaigleSongOffline").getPath();
  }

  /**
   * The last path segment of the URL, numbered ("song-1.mp3") until no other item and no file in
   * the cache directory has that name.
   */
  public synchronized String createFileName(String url)
  {
    // A URL without a path segment falls back to the name audio.
    String name = Uri.parse(url).getLastPathSegment();
    if (name == null || name.length() == 0) { name = "audio"; }
    int dot = name.lastIndexOf('.');
    // Only a dot after the first character splits off an extension: song.mp3 gives base song and
    // extension .mp3, while .hidden stays whole with no extension.
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    String candidate = name;
    // Example: if another URL holds song.mp3, the loop tries song-1.mp3, then song-2.mp3 if a file
    // of that name already lies in the directory, and returns the first free name. The URL's own
    // entry doesn't count, but a file on disk does.
    for (int n = 1; isTaken(url, candidate); n++) {
      candidate = base + "-" + n + extension;
    }
    return candidate;
  }

  /**
   * Puts the items of the other map into this one, over its own.
   */
  public void merge(AudioCacheMap other)
  {
    Map<String, CacheItem> copy;
    // The other map is copied under its own lock and merged under this one, so the two locks are
    // never held together and two maps merging into each other can't deadlock.
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      // Entries of the other map replace entries for the same URL here; afterwards both maps share
      // the same CacheItem objects.
      items.putAll(copy);
      // Merging may push this map past its capacity, and trim then evicts its least recently used
      // entries and deletes their files.
      trim();
    }
  }

  private boolean isTaken(String url, String fileName)
  {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!entry.getKey().equals(url) && fileName.equals(entry.getValue().fileName)) { return true; }
    }
    return new File(getDirectory(), fileName).exists();
  }

  private CacheItem item(String url)
  {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
      trim();
    }
    return item;
  }

  private String path(CacheItem item)
  {
    return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
  }

  /**
   * Drops the least recently used items past the capacity and deletes their files.
   */
  private void trim()
  {
    // Evicts one eldest entry per pass until the size is back to the capacity.
    while (items.size() > capacity) {
      Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
      Map.Entry<String, CacheItem> entry = eldest.next();
      eldest.remove();
      File file = new File(path(entry.getValue()));
      // The delete listener hears only of entries that had a file on disk, with the result of
      // File.delete.
      if (file.exists()) {
        boolean success = file.delete();
        if (deleteListener != null) { deleteListener.onDeleteResult(entry.getKey(), file.getPath(), success); }
      }
    }
  }

  private synchronized void writeObject(ObjectOutputStream out) throws IOException
  {
    // Holding the lock during default serialization keeps setters from changing items while they
    // are written.
    out.defaultWriteObject();
  }
}
