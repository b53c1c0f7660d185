/*
 * Drives AudioCacheService through action intents and a bound instance, then checks the
 * broadcasts, cache files and item states that follow. Each test gets a new Host, which starts,
 * binds, delivers and stops the services and records their local broadcasts. The tests use deliver
 * to hand over an intent and act before its work finishes, and use run or start to let the pending
 * work complete. AudioCacheLoader.read looks at a saved cache file apart from the running service.
 */
package com.velnovex.LaurenDaigleSongOffline;

import static com.velnovex.LaurenDaigleSongOffline.Host.PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String FILENAME = PACKAGE + "extra.FILENAME";
  /**
   * A and B serve only as keys whose states the tests set directly.
   */
  private static final String A = "http://127.0.0.1/a.mp3";
  private static final String B = "http://127.0.0.1/b.mp3";

  private Host host;

  @Before
  public void setUp() throws Exception
  {
    host = new Host();
    // The registry is static: each test begins as a new process.
    for (String name : new String[] {"list.dat", "old.dat", "new.dat", "small.dat"}) {
      // Every file name that a test below saves, loads or registers must appear in this list, or
      // state from one test leaks into the next.
      AudioCacheService.registerCache(name, null);
    }
  }

  private Intent cache(String action)
  {
    // Builds an explicit intent for AudioCacheService whose action is the package prefix, then
    // "AudioCache.action.", then the given suffix, such as SAVE_CACHE.
    return new Intent(PACKAGE + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
  }

  @SuppressWarnings("unchecked")
  private AudioCacheService bind()
  {
    // The cast holds because binding with START returns a ServiceBinder, and it yields the live
    // service object itself.
    return ((ServiceBinder<AudioCacheService>) host.bind(cache("START"))).getService();
  }

  @Test
  public void saveCacheWritesTheItemsOnlyIfChangedSkipsAnUnchangedCache() throws Exception
  {
    bind().setItemState(A, CacheItem.Status.DOWNLOADED);
    host.start(cache("SAVE_CACHE").putExtra(FILENAME, "list.dat"));
    assertEquals("list.dat", host.broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(FILENAME));
    assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.read(host.app, "list.dat").getItem(A).status);

    // Nothing has changed since the first save, so this request should write nothing; the single
    // saver SAVED broadcast is the one from the first save.
    host.start(cache("SAVE_CACHE").putExtra(FILENAME, "list.dat").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
    assertEquals(1, host.broadcasts("AudioCacheSaver.broadcast.SAVED").size());
  }

  @Test
  public void loadCacheMakesTheSavedItemsCurrentWithThoseSetWhileItLoaded()
  {
    bind().setItemState(A, CacheItem.Status.DOWNLOADED);
    host.start(cache("SAVE_CACHE").putExtra(FILENAME, "list.dat"));
    // Stopping the service and clearing the registry entry leaves the file as the only source of A
    // for the load below.
    host.stop(AudioCacheService.class);
    AudioCacheService.registerCache("list.dat", null);

    // The load is left unfinished here, so B can be set on the live service before the saved items
    // arrive.
    host.deliver(cache("LOAD_CACHE").putExtra(FILENAME, "list.dat"));
    AudioCacheService service = host.service(AudioCacheService.class);
    service.setItemState(B, CacheItem.Status.QUEUED);
    host.run();
    assertEquals("list.dat", host.broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra(FILENAME));
    // Both the loaded A and the B set during the load survive, so loading merges into the current
    // items instead of replacing them.
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(A).status);
    assertEquals(CacheItem.Status.QUEUED, service.getItem(B).status);

    host.start(cache("LOAD_CACHE").putExtra(FILENAME, "missing.dat"));
    assertEquals(1, host.broadcasts("AudioCache.broadcast.ERROR").size());
  }

  @Test
  public void loadCacheDuringASaveWaitsForTheSave()
  {
    bind().setItemState(A, CacheItem.Status.DOWNLOADED);
    host.deliver(cache("SAVE_CACHE").putExtra(FILENAME, "list.dat"));
    host.deliver(cache("LOAD_CACHE").putExtra(FILENAME, "list.dat"));
    // With both requests delivered and nothing run, only the saver has been started; the load
    // waits for the save to end.
    Intent saver = shadowOf(host.app).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
    assertNull(shadowOf(host.app).getNextStartedService());

    // Running the saver releases the waiting load, which finds the file just written and so
    // reports LOADED with no ERROR.
    host.start(saver);
    assertEquals(1, host.broadcasts("AudioCache.broadcast.LOADED").size());
    assertEquals(0, host.broadcasts("AudioCache.broadcast.ERROR").size());
    assertTrue(host.service(AudioCacheService.class).hasItem(A));
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
  {
    File source = File.createTempFile("song", ".mp3");
    Files.write(source.toPath(), new byte[] {1, 2, 3});
    // A file URI lets the download copy the three bytes into the cache without any server.
    String url = source.toURI().toString();
    host.start(cache("DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", url));
    AudioCacheService service = host.service(AudioCacheService.class);
    File file = new File(service.getCachePath(url));
    assertTrue(file.exists());

    // Deleting a file needs no network.
    NetworkPolicy.setAllowed(false);
    host.start(cache("DELETE").putExtra(PACKAGE + "extra.FROM_URI", url));
    Intent deleted = host.broadcasts("AudioCache.broadcast.DELETED").get(0);
    assertEquals(url, deleted.getStringExtra(PACKAGE + "extra.FROM_URI"));
    assertEquals(file.getPath(), deleted.getStringExtra(PACKAGE + "extra.TO_PATH"));
    assertFalse(file.exists());
    // The item stays known after deletion, but it falls back to READY and is no longer available.
    assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    assertFalse(service.isItemAvailable(url));

    // A folder with a file in it can't be deleted as a file.
    service.setItemPinned(url, true);
    // File.delete fails on a directory that is not empty, so the service cannot remove the cache
    // path and names it in its ERROR message.
    assertTrue(new File(file, "inside").mkdirs());
    host.start(cache("DELETE").putExtra(PACKAGE + "extra.FROM_URI", url));
    assertEquals("Unable to delete file " + file.getPath(),
      host.broadcasts("AudioCache.broadcast.ERROR").get(0).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
  }

  @Test
  public void mergeAndDeleteAdoptsTheObsoleteFileAndDeletesIt()
  {
    AudioCacheService service = bind();
    service.setItemState(A, CacheItem.Status.DOWNLOADED);
    host.start(cache("SAVE_CACHE").putExtra(FILENAME, "old.dat"));
    // old.dat now holds A on disk, and new.dat becomes the cache the service works on before B is
    // added.
    host.start(cache("LOAD_CACHE").putExtra(FILENAME, "new.dat"));
    service.setItemState(B, CacheItem.Status.QUEUED);

    // Starting the loader directly with MERGE_AND_DELETE folds old.dat into the current items, so
    // A returns and B stays. The old file is then deleted, marked not found in the service's
    // preferences and dropped from the registry.
    host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(FILENAME, "old.dat")
      .putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true));
    assertEquals("old.dat", host.broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra(FILENAME));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(A).status);
    assertEquals(CacheItem.Status.QUEUED, service.getItem(B).status);
    assertFalse(host.app.getFileStreamPath("old.dat").exists());
    assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.dat", false));
    assertNull(AudioCacheService.getCache("old.dat"));
  }

  @Test
  public void aBoundClientWorksOnTheCurrentItems()
  {
    AudioCacheService service = bind();
    // Changes made through the bound instance are visible at once; the STATUS_CHANGE broadcast is
    // checked only after host.run.
    service.setItemProgressAndState(A, 40, CacheItem.Status.DOWNLOADING);
    service.setItemPinned(A, true);
    assertTrue(service.hasItem(A));
    assertTrue(service.isItemAvailable(A));
    assertEquals(40, service.getItem(A).progress);
    host.run();
    Intent change = host.broadcasts("AudioCache.broadcast.STATUS_CHANGE").get(0);
    assertEquals("DOWNLOADING", change.getStringExtra(PACKAGE + "extra.STATUS"));
    assertEquals(A, change.getStringExtra(PACKAGE + "extra.FILE"));

    service.switchActiveCache("new.dat", false);
    assertFalse(service.hasItem(A));
  }

  @Test
  public void pastItsCapacityTheLeastRecentlyUsedItemsFileIsDeleted() throws Exception
  {
    // A map with room for one item, where A already has a real file at its cache path.
    AudioCacheMap small = new AudioCacheMap(1, null);
    small.setFileName(A, "a.mp3");
    File file = new File(small.getPath(A));
    // mkdirs returns false if the folder already exists, so this assertion needs a fresh cache
    // directory.
    assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
    AudioCacheService.registerCache("small.dat", small);
    AudioCacheService service = bind();
    service.switchActiveCache("small.dat", false);

    // Queuing B puts two items in a map with room for one, so A, the least recently used, is
    // evicted: its file is deleted, a DELETED broadcast carries its path, and the map no longer
    // has it.
    service.setItemState(B, CacheItem.Status.QUEUED);
    host.run();
    assertFalse(file.exists());
    assertEquals(file.getPath(), host.broadcasts("AudioCache.broadcast.DELETED").get(0).getStringExtra(PACKAGE + "extra.TO_PATH"));
    assertFalse(service.hasItem(A));
  }

  @Test
  public void destroyingTheServiceSavesUnsavedChanges() throws Exception
  {
    // A is set but never saved explicitly, so it can only reach list.dat through the save made
    // when the service is destroyed.
    host.start(cache("LOAD_CACHE").putExtra(FILENAME, "list.dat"));
    host.service(AudioCacheService.class).setItemState(A, CacheItem.Status.QUEUED);
    host.stop(AudioCacheService.class);
    assertTrue(AudioCacheLoader.read(host.app, "list.dat").hasItem(A));
  }
}
