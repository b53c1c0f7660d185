/*
 * Keeps an in-memory map of audio cache items for one cache file at a time, and coordinates
 * separate services that download audio files and load, save and update cache files, all through
 * local broadcasts. Requests arrive as start intents in onStartCommand or as direct contract calls
 * through the binder. Downloads go to FileDownloader, and the receivers registered in onCreate
 * apply the results to currentCache and re-broadcast them under this service's own actions. The
 * pending-download set and active download counter keep the service in the foreground while
 * downloads run. savingFilename, loadingFilename and queuedLoadFilename hold a load back until a
 * running save ends, and change timestamps decide whether a save is needed at all.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the action strings in onStartCommand, and as a bound
 * service whose binder wraps this instance, so clients can call the contract methods directly on
 * the same state.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

  // Capacity used for new cache maps.
  static int getMaxCacheSize() {
    // Static, so the field initializer, onCreate and switchActiveCache all size new maps from this
    // one value.
    return 1024;
  }

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URLs this service treats as in flight. It is null rather than empty when there are none, which
   * is why isPendingDownload and removePendingDownload check for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Incremented by each foreground start in requestDownload and lowered by
   * decrementActiveDownloads, which clamps it at zero. Reaching zero triggers a save and leaves
   * the foreground.
   */
  private int activeDownloadCount;

  /**
   * These stay non-null while registered. onCreate registers a receiver only when its field is
   * null, and onDestroy unregisters it and nulls the field, so one receiver is never registered
   * twice.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Name of the cache file whose save is running, or empty. startSaver skips a second save of the
   * same name, and startLoader queues instead of starting while this is non-empty.
   */
  private String savingFilename;
  /**
   * Name of the cache file whose load is running, or empty. Loader results for other names are
   * mostly ignored, and startLoader will not start this name a second time.
   */
  private String loadingFilename;
  /**
   * One-slot queue for a load requested during a save. A later request overwrites an earlier one,
   * so only the most recent name is started when the save ends.
   */
  private String queuedLoadFilename = "";
  /**
   * Wall-clock milliseconds of the last item status change, merge or applied load. A save is
   * wanted only while this is later than lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * Cache file that currentCache belongs to. It is empty until a LOAD_CACHE request or
   * switchActiveCache sets it, and an empty name makes saveIfChanged and startSaver do nothing.
   */
  String currentFilename = "";
  LocalBroadcastManager broadcastManager;
  /**
   * Optional second receiver of status changes. cacheStatusListener calls it after its broadcast,
   * and only when it is non-null.
   */
  private StatusListener statusListener;

  /**
   * Static, so it outlives a single service instance and is reachable from other classes through
   * getCache. startSaver puts the map here before starting the saver, whose intent carries only
   * the filename. The map is created lazily by registerCache.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Turns delete results reported by an AudioCacheMap into a DELETED broadcast, or into an ERROR
   * broadcast whose message names the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public void onDeleteResult(String url, String path, boolean success)
    {
      if (success) { broadcastDeleted(url, path); }
      else { broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path)); }
    }
  };

  /**
   * Created during construction, before onCreate runs. onCreate replaces it only if it is null or
   * the EMPTY sentinel.
   */
  AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

  /**
   * Each call records the change time, which is what lets saveIfChanged and ONLY_IF_CHANGED saves
   * go ahead. It then broadcasts STATUS_CHANGE with the status name and the URL.
   */
  private StatusListener cacheStatusListener = new StatusListener()
  {
    @Override
    public void onStatusChanged(String url, CacheItem.Status status)
    {
      lastChangeTime = System.currentTimeMillis();
      Intent broadcast = new Intent();
      broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.STATUS", status.name());
      broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILE", url);
      broadcastManager.sendBroadcast(broadcast);
      if (statusListener != null) { statusListener.onStatusChanged(url, status); }
    }
  };

  @Override
  public IBinder onBind(Intent intent)
  {
    // Clients get a binder around this instance, so contract calls act directly on currentCache
    // and the pending-download state.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Assigned first, because every broadcast helper, listener and receiver registration below
    // sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Setup the Notification channel and any related components.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel id "audio_cache" must match the id used by getNotificationBuilder. Low importance,
      // hidden on the lock screen and with no badge, lights or vibration, so the download
      // notification stays quiet.
      NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      audioCacheChannel.setShowBadge(false);
      audioCacheChannel.enableLights(false);
      audioCacheChannel.enableVibration(false);
      notificationManager.createNotificationChannel(audioCacheChannel);
    }

    // The field initializer has normally built a map already, so a fresh one is made only for the
    // null or EMPTY cases.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    }
    // Attaching the listener is what turns map status changes into broadcasts and change
    // timestamps.
    currentCache.statusListener = cacheStatusListener;

    if (downloaderReceiver == null) {
      // Listens for the five FileDownloader outcomes: downloading, downloaded, progress, cancelled
      // and error.
      IntentFilter downloaderFilter = new IntentFilter("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, saverFilter);
      // An empty name means no save is running, so startLoader and startSaver start out unblocked.
      savingFilename = "";
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
      loadingFilename = "";
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are removed before anything else, so a late broadcast cannot touch state that is
    // being cleared below.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs while currentCache is still set, because startSaver needs the map. registerCache keeps
    // the map reachable after this instance drops it.
    saveIfChanged();
    if (currentCache != null) {
      // The map may live on in the static registry, so its listeners are detached to stop it
      // calling back into this destroyed service.
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Dispatches on the action. An unmatched action falls through to START_NOT_STICKY with no
    // effect.
    String action = intent.getAction();
    if (action.equals("com.velnovex.LaurenDaigleSongOffline.AudioCache.action.START")) {
      // Nothing to do.
    }

    else if (action.equals("com.velnovex.LaurenDaigleSongOffline.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");

      // A missing or empty FILENAME falls back to currentFilename. If both are empty the name
      // stays null or empty, and startSaver ignores it.
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0) {
          filename = currentFilename;
        }
      }
      // With ONLY_IF_CHANGED the save runs only after a change newer than the last SAVED result.
      // For example, a change at 5000 ms after a save at 4000 ms saves, while a change at 3000 ms
      // is skipped.
      boolean onlyIfChanged = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCacheFile(filename);
      }
    }

    else if (action.equals("com.velnovex.LaurenDaigleSongOffline.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");

      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0) {
          filename = currentFilename;
        }
      }
      // Another file becomes current first, so that its LOADED broadcast is applied.
      if (filename != null && !filename.equals(currentFilename)) {
        // With no map registered under the name, this installs a fresh map, registers it and
        // starts its loader itself. With a registered map, that map becomes current without a
        // merge, and the loader is started by the next line.
        switchActiveCache(filename, false);
      }
      // After switchActiveCache has started a loader, this call sees the same name in
      // loadingFilename and does nothing. It starts a load only when switchActiveCache did not,
      // and it queues the name if a save is running.
      startLoader(filename);
    }

    else if (action.equals("com.velnovex.LaurenDaigleSongOffline.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    }

    else if (action.equals("com.velnovex.LaurenDaigleSongOffline.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
      // OVERWRITE is passed on as requestDownload's ignoreCache flag, so it skips the cached-file
      // shortcut.
      boolean overwriteFile = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY_INTENT");
      requestDownload(url, overwriteFile, autoPlay, autoplayIntent);
    }

    else if (action.equals("com.velnovex.LaurenDaigleSongOffline.AudioCache.action.DELETE")) {
      // Only items already available in currentCache are deleted. Other URLs make deleteCache
      // return false, and that result is dropped here.
      String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
      deleteCache(url);
    }

    // The system will not restart the service with a null intent after killing it. It comes back
    // only when new start intents arrive.
    return START_NOT_STICKY;
  }

  /**
   * Incoming broadcasts from the {@link AudioCacheUpdater} service.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    /**
     * Handles results of the SET_DOWNLOADED requests that sendSetDownloaded sends for downloads
     * tagged with a cache file other than the current one.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.KEY");
        // Without a key there is nothing to report or release, so the broadcast is dropped.
        if (key == null || key.length() <= 0) {
          return;
        }

        String path = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY", false);
        if (autoplay) {
          // The autoplay PendingIntent is fired when present. If its creator has cancelled it, the
          // exception is swallowed and the remaining steps still run.
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            }
            catch (PendingIntent.CanceledException e) {}
          }
        }
        // DOWNLOADED is broadcast in both branches. Only a URL this service still holds as pending
        // also gives back its pending entry and its share of the active download count.
        if (isPendingDownload(key)) {
          removePendingDownload(key);
          broadcastDownloaded(key, path);
          decrementActiveDownloads();
        }
        else {
          broadcastDownloaded(key, path);
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.KEY");
        // Cancelled or failed updates only release pending state. No status change or broadcast is
        // made here.
        if (key != null && key.length() > 0 && isPendingDownload(key)) {
          removePendingDownload(key);
          decrementActiveDownloads();
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.KEY");
        if (key != null && key.length() > 0 && isPendingDownload(key)) {
          removePendingDownload(key);
          decrementActiveDownloads();
        }
      }
    }
  }

  /**
   * Incoming broadcasts from the {@link FileDownloader} service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    /**
     * Applies FileDownloader outcomes to currentCache and re-broadcasts them. Each branch first
     * requires a non-empty FROM_URI.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUDIO_CACHE_FILENAME");
      // True when the download was tagged with the current cache file. The branches then act even
      // if the URL is missing from currentCache. Otherwise they act only for URLs the current map
      // already holds.
      boolean alwaysUpdate = (cache != null && cache.equals(currentFilename));

      if ("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
        if (url == null || url.length() <= 0) {
          return;
        }

        if (alwaysUpdate || currentCache.hasItem(url)) {
          String path = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH");
          // Marks the item and records the URL as pending. The set ignores a URL that
          // requestDownload already added.
          currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
          addPendingDownload(url);
          Intent broadcast = new Intent();
          broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI", url);
          broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(broadcast);
        }
      }

      if ("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
        if (url == null || url.length() <= 0) {
          return;
        }

        if (alwaysUpdate || currentCache.hasItem(url)) {
          String path = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH");
          // The item is flagged as downloaded as well as given the DOWNLOADED status.
          currentCache.setDownloaded(url, true);
          currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ex) {}
            }
          }

          // Read before removePendingDownload, since removal would make isPendingDownload false
          // and the active count would never be lowered.
          boolean needsDecrement = alwaysUpdate || isPendingDownload(url);
          removePendingDownload(url);
          broadcastDownloaded(url, path);

          if (needsDecrement) {
            decrementActiveDownloads();
          }
        }
        // A download tagged with another cache file is handed to the updater service so that
        // file's map records it. sendSetDownloaded drops the request when the tag, URL or path is
        // empty.
        if (!alwaysUpdate) {
          String path = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH");
          sendSetDownloaded(cache, url, path, intent);
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
        if (url == null || url.length() <= 0) {
          return;
        }

        if (alwaysUpdate || currentCache.hasItem(url)) {
          // Missing byte counts default to 0. The values are cast to int and passed as maximum and
          // current, so 2,000,000 of 5,000,000 bytes shows a 40% bar.
          long progress = intent.getLongExtra("com.velnovex.LaurenDaigleSongOffline.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.velnovex.LaurenDaigleSongOffline.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH");
          String filename = "";
          if (path != null) {
            filename = getFileNameFromPath(path);
          }
          Notification status = getNotificationBuilder().setContentText(filename)
            .setProgress((int) total, (int) progress, false)
            .build();
          // Uses the same id as startForeground, so this replaces the foreground notification in
          // place instead of adding a second one.
          notificationManager.notify(R.id.audio_download_notification, status);
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
        if (url == null || url.length() <= 0) {
          return;
        }

        if (alwaysUpdate || currentCache.hasItem(url)) {
          // The status is set before the pending check, so a cancel marks the item even when
          // nothing is released.
          currentCache.setStatus(url, CacheItem.Status.CANCELLED);
          if (alwaysUpdate || isPendingDownload(url)) {
            removePendingDownload(url);
            decrementActiveDownloads();
          }
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI");
        if (url == null || url.length() <= 0) {
          return;
        }

        if (alwaysUpdate || currentCache.hasItem(url)) {
          currentCache.setStatus(url, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.ERROR_MESSAGE");
          // The downloader's message is forwarded with the URL when present. Otherwise a generic
          // error with an empty FILE extra is sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(url, errorMessage);
          }
          else {
            broadcastError();
          }
          if (alwaysUpdate || isPendingDownload(url)) {
            removePendingDownload(url);
            decrementActiveDownloads();
          }
        }
      }
    }
  }

  /**
   * Incoming broadcasts from the {@link AudioCacheLoader} service.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    /**
     * Applies AudioCacheLoader results. Plain loads are matched against currentFilename and
     * loadingFilename, while merge loads go through mergeAndDeleteCache.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        if (cache == null || cache.length() <= 0) {
          return;
        }
        else {
          // A MERGE_AND_DELETE load names an older cache file whose map is folded into the current
          // one and then deleted. LOADED is broadcast only if that merge succeeds.
          boolean merge = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.MERGE_AND_DELETE", false);
          if (merge) {
            if (mergeAndDeleteCache(cache)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(cache);
            }
          }
          else {
            // Only a load of the file that is current is applied. A late result for a file that
            // has since been switched away from is dropped, and its load counts as ended.
            if (cache.equals(currentFilename)) {
              // Takes the map registered under this name and, if it is a different object from
              // currentCache, merges currentCache into it before making it current.
              switchActiveCache(cache, true);
              // The load has now been applied, so a queued request for the same name would only
              // load it again.
              if (cache.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(cache);
              loadingFilename = "";
            }
            else if (cache.equals(loadingFilename)) {
              loadingFilename = "";
            }
          }
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        // Cancellations are reported only for the load this service started. Results for other
        // names are ignored.
        if (cache != null && cache.equals(loadingFilename)) {
          broadcastCancelled(cache);
          loadingFilename = "";
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.MERGE_AND_DELETE", false);
        if (merge) {
          // In merge mode the old file is recorded as not found in preferences, and no error is
          // broadcast.
          markNotFound(AudioCacheService.this, cache);
        }
        else {
          if (cache != null && cache.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.velnovex.LaurenDaigleSongOffline.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped without a broadcast.
        if (!merge) {
          if (cache != null && cache.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }

  }

  /**
   * Incoming broadcasts from the {@link AudioCacheSaver} service.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    /**
     * All three saver outcomes for the running save clear savingFilename and then start any queued
     * load. Clearing comes first because startLoader would otherwise queue the name again.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        if (cache != null && cache.equals(savingFilename)) {
          // Recording the save time makes hasChangedSinceSave false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          Intent broadcast = new Intent();
          broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", cache);
          broadcastManager.sendBroadcast(broadcast);
          savingFilename = "";
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            startLoader(queuedLoadFilename);
            // Cleared even when startLoader skipped the name because it matched loadingFilename,
            // so the same load is not retried after the next save.
            queuedLoadFilename = "";
          }
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        if (cache != null && cache.equals(savingFilename)) {
          broadcastCancelled(cache);
          savingFilename = "";
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            startLoader(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }

      else if ("com.velnovex.LaurenDaigleSongOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String cache = intent.getStringExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME");
        if (cache != null && cache.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            startLoader(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
    }

  }

  // -------------------------------------------------------------------------------------------------------------------
  // Private Methods
  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Returns the shared download notification builder, creating it on first use.
   *
   * @return NotificationCompat.Builder
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // One builder is created lazily and reused. Progress updates change the same builder, and the
    // ongoing, alert-once settings keep repeated updates from sounding or being swiped away.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns the text after the last '/', or after the last '\' when there is no slash. For
   * example, "/music/a.mp3" gives "a.mp3", "dir\b.mp3" gives "b.mp3", and "c.mp3" is returned
   * unchanged.
   */
  private static String getFileNameFromPath(String path)
  {
    if (path == null) { return ""; }
    int separator = path.lastIndexOf('/');
    if (separator < 0) {
      separator = path.lastIndexOf('\\');
    }
    if (separator < 0) {
      return path;
    }
    else {
      return path.substring(separator + 1);
    }
  }

  boolean isPendingDownload(String url)
  {
    // A null URL or an absent set counts as not pending.
    return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
  }

  private void addPendingDownload(String url)
  {
    if (pendingDownloads == null) {
      // The set is created on first use and dropped again by removePendingDownload once it is
      // empty.
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(url);
  }

  private void removePendingDownload(String url)
  {
    if (pendingDownloads != null) {
      pendingDownloads.remove(url);
      // Restores the null-when-empty state that isPendingDownload and addPendingDownload expect.
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  private void decrementActiveDownloads()
  {
    // With a count of 2 the service stays in the foreground at 1. Going from 1 to 0, or below 0,
    // resets it to 0, saves if there were changes, and removes the notification through
    // stopForeground(true).
    activeDownloadCount--;
    if (activeDownloadCount <= 0) {
      activeDownloadCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  private void saveIfChanged()
  {
    // Saves the current map under currentFilename. With an empty name startSaver does nothing, and
    // the change stays unsaved.
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, currentCache);
    }
  }

  private boolean hasChangedSinceSave()
  {
    // Strictly greater, so a change and a save stamped in the same millisecond count as unchanged.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Utility function to start a foreground notification.
   *
   * @param downloadNotification Notification
   */
  private void startForegroundNotification(Notification downloadNotification) {
    // Each call raises the count and must be matched by one decrementActiveDownloads, or the
    // service stays in the foreground.
    activeDownloadCount++;
    startForeground(R.id.audio_download_notification, downloadNotification);
  }

  void startLoader(String filename)
  {
    // Empty names and the file that is already loading are ignored, so repeated LOAD_CACHE
    // requests start one loader. While a save runs the name is queued, and the saver receivers
    // start it when the save ends. Starting a queued name clears the queue.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      // This check sits inside the duplicate check, so a name already loading is never queued.
      if (savingFilename != null && savingFilename.length() > 0) {
        queuedLoadFilename = filename;
        return;
      }
      Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      loader.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", filename);
      // Set before startService so the loader's result broadcasts can be matched by name.
      loadingFilename = filename;
      startService(loader);
      if (filename.equals(queuedLoadFilename)) {
        queuedLoadFilename = "";
      }
    }
  }

  private void startSaver(String filename, AudioCacheMap cache)
  {
    // An empty name, a missing map or a save of the same name already running skips the request.
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
      Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      // The map is registered under the name before the saver starts, because the intent carries
      // only the filename.
      registerCache(filename, cache);
      saver.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", filename);
      savingFilename = filename;
      // Started as a foreground service, which the platform requires to call startForeground soon
      // after it starts.
      ContextCompat.startForegroundService(this, saver);
    }
  }

  private void sendSetDownloaded(String cacheFilename, String key, String path, Intent originalIntent)
  {
    // Empty or missing values drop the request silently.
    if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
      Intent updater = new Intent("com.velnovex.LaurenDaigleSongOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if(originalIntent != null) {
        // Copies every extra of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT,
        // which AudioCacheUpdaterReceiver reads back. The three puts that follow then set the
        // cache name, key and path.
        updater.putExtras(originalIntent.getExtras());
      }
      updater.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
      updater.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.KEY", key);
      updater.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.PATH", path);
      ContextCompat.startForegroundService(this, updater);
    }
  }

  private static void markNotFound(Context context, String cache)
  {
    if (cache != null && cache.length() > 0) {
      // Writes the flag under "notfound_" plus the cache name in the private "AudioCacheService"
      // preferences. apply() commits it asynchronously.
      SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putBoolean("notfound_".concat(cache), true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Folds the map registered under an older cache file into the current one and retires that file.
   * For example, with current "b" and obsolete "a", the map of "a" absorbs the items of "b" and is
   * registered as "b". The file "a" is then deleted, flagged as not found and dropped from the
   * registry.
   */
  private boolean mergeAndDeleteCache(String filename)
  {
    if (filename == null || filename.length() <= 0) {
      return false;
    }

    // The current file is never merged into itself or deleted.
    if (filename.equals(currentFilename)) {
      return false;
    }

    // With no registered map there is nothing to merge, so the method returns false and no LOADED
    // broadcast follows.
    AudioCacheMap obsolete = getCache(filename);

    if (obsolete != null) {
      obsolete.deleteListener = deleteListener;
      obsolete.statusListener = cacheStatusListener;
      if (obsolete != currentCache && currentCache != null) {
        obsolete.merge(currentCache);
      }
      // The obsolete map object becomes the current one, so later status changes and saves go to
      // it under currentFilename.
      currentCache = obsolete;
      registerCache(currentFilename, currentCache);
      // The cache file is deleted in the background only if it exists. It is flagged as not found
      // either way.
      File file = getFileStreamPath(filename);
      String path = file.getAbsolutePath();
      if (file.exists()) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
        {
          @Override
          public void onDeleteResult(boolean success)
          {
            // The result is ignored.
          }
        }).execute(path);
      }
      markNotFound(this, filename);
      if (cacheRegistry != null) {
        cacheRegistry.remove(filename);
      }
      return true;
    }

    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  // AudioCacheContract Implementation
  // -------------------------------------------------------------------------------------------------------------------

  final void switchActiveCache(String key, boolean mergeNewCache)
  {
    // With no registered map, a fresh empty map is made current, registered and loaded.
    // mergeNewCache then has no effect.
    AudioCacheMap cache = getCache(key);

    if (cache == null) {
      currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
      currentCache.statusListener = cacheStatusListener;
      registerCache(key, currentCache);
      startLoader(key);
    }
    else {
      // The listeners are re-attached because a registered map may have had them cleared in
      // onDestroy.
      cache.deleteListener = deleteListener;
      cache.statusListener = cacheStatusListener;
      // Merges only when asked and only between distinct objects, so a map is never merged into
      // itself.
      if (mergeNewCache && currentCache != null && cache != currentCache) {
        cache.merge(currentCache);
      }
      currentCache = cache;
    }

    // Set last. startLoader above works from the key alone and does not read this field.
    currentFilename = key;
  }

  final void saveCacheFile(String filename)
  {
    // Saves the current map under the given name, even when that name differs from
    // currentFilename.
    startSaver(filename, currentCache);
  }

  @Override
  public void setItemState(String url, CacheItem.Status status)
  {
    // The item setters do nothing once onDestroy has cleared currentCache.
    if (currentCache != null) {
      currentCache.setStatus(url, status);
    }
  }

  @Override
  public void setItemProgress(String url, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(url, progress);
    }
  }

  @Override
  public void setItemProgressAndState(String url, int progress, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(url, progress, status);
    }
  }

  @Override
  public void setItemPinned(String url, boolean pinned) {
    if (currentCache != null) {
      // Pinning is stored as the item's downloaded flag.
      currentCache.setDownloaded(url, pinned);
    }
  }

  @Override
  public boolean requestDownloadNoAutoplay(String url) {
    return requestDownload(url, false, false, null);
  }

  @Override
  public boolean requestDownload(final String url, boolean ignoreCache, boolean autoplay, PendingIntent onDownloaded)
  {
    // return early if we're currently downloading the file..
    if (isPendingDownload(url)) {
      return true;
    }

    // The service enters the foreground before the checks. The cache-hit path and the final
    // fall-through each undo this with one decrement, and a started download keeps it until a
    // downloader or updater receiver releases it.
    Notification initialNotification = getNotificationBuilder().setContentText("").build();
    startForegroundNotification(initialNotification);

    if (currentCache != null && url != null && url.length() > 0) {
      // A cached entry counts only if its file still exists. Otherwise the download is attempted
      // again.
      if (!ignoreCache && currentCache.isAvailable(url)) {
        String cachedPath = currentCache.getPath(url);
        if (new File(cachedPath).exists()) {
          currentCache.setStatus(url, CacheItem.Status.READY);
          broadcastAlreadyInCache(url, cachedPath);
          decrementActiveDownloads();
          return true;
        }
      }
      // When the network policy disallows downloads, nothing is queued and the request ends as not
      // started.
      if (NetworkPolicy.isAllowed()) {
        currentCache.setStatus(url, CacheItem.Status.QUEUED);
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        // The file name is stored before getPath is read, so TO_PATH below already includes it.
        String filename = currentCache.createFileName(url);
        currentCache.setFileName(url, filename);

        Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI", url);
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH", currentCache.getPath(url));
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file. The downloader receiver compares this tag
        // with currentFilename when the result comes back.
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (onDownloaded != null) {
          download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.AUTOPLAY_INTENT", onDownloaded);
        }
        // OVERWRITE is sent as false whatever ignoreCache was.
        download.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.OVERWRITE", false);
        ArrayList<String> wrongMimeTypesList = new ArrayList<>();
        wrongMimeTypesList.add("text/html");
        // Responses typed text/html are listed as unacceptable for the downloaded audio.
        download.putStringArrayListExtra("com.velnovex.LaurenDaigleSongOffline.extra.UNACCEPTABLE_MIME_TYPES", wrongMimeTypesList);
        startService(download);
        // Added after startService. The later DOWNLOADING broadcast adds the same URL, and the set
        // keeps a single entry.
        addPendingDownload(url);
        return true;
      }
    }

    // Nothing was started, so the foreground start above is balanced here.
    decrementActiveDownloads();
    return false;
  }

  @Override
  public boolean deleteCache(final String url)
  {
    // Returns true for any available item, even when its path is empty and nothing is deleted.
    if (currentCache != null && url != null && url.length() > 0 && currentCache.isAvailable(url)) {
      final String path = currentCache.getPath(url);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          // Captures the map so the asynchronous result updates this map even if currentCache is
          // switched before the delete finishes.
          final AudioCacheMap cache = currentCache;
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
          {
            @Override
            public void onDeleteResult(boolean success)
            {
              if (success) {
                cache.setDownloaded(url, false);
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastDeleted(url, path);
              }
              else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        }
        else {
          // A file that is already gone is treated as deleted right away.
          currentCache.setDownloaded(url, false);
          currentCache.setStatus(url, CacheItem.Status.READY);
          broadcastDeleted(url, path);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public CacheItem getItem(String url)
  {
    // After onDestroy these getters return an empty item, false or empty strings instead of
    // touching a null map.
    return currentCache != null ? currentCache.getItem(url) : CacheItem.empty();
  }

  @Override
  public boolean hasItem(String url)
  {
    return currentCache != null && currentCache.hasItem(url);
  }

  @Override
  public boolean isItemAvailable(String url)
  {
    return currentCache != null && currentCache.isAvailable(url);
  }

  @Override
  public String getCachePath(String url)
  {
    return currentCache != null ? currentCache.getPath(url) : "";
  }

  @Override
  public String getItemFilePath(String url)
  {
    return currentCache != null ? currentCache.getFileName(url) : "";
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Static Methods
  // -------------------------------------------------------------------------------------------------------------------

  public static void registerCache(String filename, AudioCacheMap cache)
  {
    // An empty name is ignored, and a null map removes the entry for that name.
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cacheRegistry == null) {
      cacheRegistry = new ConcurrentHashMap<>();
    }
    if (cache != null) {
      cacheRegistry.put(filename, cache);
    }
    else {
      cacheRegistry.remove(filename);
    }
  }

  public static AudioCacheMap getCache(String filename)
  {
    // Returns null for an empty name, before any registration, or when nothing is registered under
    // the name.
    if (filename == null || filename.length() <= 0) {
      return null;
    }
    if (cacheRegistry == null) {
      return null;
    }
    return cacheRegistry.get(filename);
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Broadcasts
  // -------------------------------------------------------------------------------------------------------------------

  void broadcastErrorMessage(String filename, String msg)
  {
    // The URL travels in the FILE extra next to the message. broadcastError sends the same action
    // with an empty FILE extra.
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.ERROR_MESSAGE", msg);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILE", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  void broadcastError()
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast);
  }

  void broadcastLoaded(String filename)
  {
    // These helpers form this service's outgoing events. Each sends one action in the default
    // category through the local broadcast manager.
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  void broadcastDeleted(String from, String to)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI", from);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastAlreadyInCache(String from, String to)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI", from);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(broadcast);
  }

  void broadcastDownloaded(String from, String to)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FROM_URI", from);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(broadcast);
  }

  void broadcastCancelled(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.velnovex.LaurenDaigleSongOffline.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velnovex.LaurenDaigleSongOffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  public String getCacheDirectory()
  {
    // Returns an empty string once currentCache has been cleared.
    return (currentCache != null) ? currentCache.getDirectory() : "";
  }

}
