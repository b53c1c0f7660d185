/*
 * Runs real downloads against a local HTTP server and checks what AudioCacheService does with
 * them: the cached file's bytes, item states, notification text, broadcasts and the saved cache
 * file. The server counts requests and answers 404 for paths beginning with /missing. It serves
 * paths ending in .html as an HTML page and every other path as a 100000-byte audio/mpeg body.
 * Each test starts from a new Host with the list.dat and other.dat registry entries cleared.
 */
package com.velnovex.LaurenDaigleSongOffline;

import static com.velnovex.LaurenDaigleSongOffline.Host.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private static final String FROM_URI = PACKAGE + "extra.FROM_URI";
  /**
   * setUp fills this with i cast to byte, which wraps every 256 (index 300 holds 44), so a
   * truncated or reordered copy fails assertArrayEquals.
   */
  private static final byte[] SONG = new byte[100000];

  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;
  private String base;
  private Host host;

  @Before
  public void setUp() throws Exception
  {
    for (int i = 0; i < SONG.length; i++) { SONG[i] = (byte) i; }
    // Port 0 has the system choose a free port, which is read back below to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      String path = exchange.getRequestURI().getPath();
      boolean page = path.endsWith(".html");
      exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
      // A length of 0 makes HttpServer send the page body chunked, so its length need not be known
      // in advance.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, page ? 0 : SONG.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(page ? "<html></html>".getBytes() : SONG);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    host = new Host();
    AudioCacheService.registerCache("list.dat", null);
    AudioCacheService.registerCache("other.dat", null);
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private Intent download(String name)
  {
    return new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
      .putExtra(FROM_URI, base + name);
  }

  @Test
  public void downloadFetchesEachFileShowsProgressAndSavesTheCurrentCacheFile() throws Exception
  {
    // Loading list.dat first makes it the active cache that these downloads are recorded in and
    // saved to.
    host.start(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
      .putExtra(PACKAGE + "extra.FILENAME", "list.dat"));
    // The autoplay request carries this PendingIntent, and the app's first broadcast is expected
    // to be its "autoplay" action.
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    host.deliver(download("one.mp3").putExtra(PACKAGE + "extra.AUTOPLAY", true).putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
    host.deliver(download("two.mp3"));
    AudioCacheService service = host.service(AudioCacheService.class);
    final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    final List<CharSequence> shown = new ArrayList<>();
    IntentFilter progress = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
    // An IntentFilter with no categories rejects intents that carry one, so adding
    // CATEGORY_DEFAULT lets it also match progress broadcasts sent with that category.
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // On each progress broadcast the receiver records the notification's current text, so it
        // catches each file name while that file is being fetched.
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        shown.add(progress.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }, progress);
    // Runs both queued downloads to completion.
    host.run();

    for (String name : new String[] {"one.mp3", "two.mp3"}) {
      String url = base + name;
      assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
      assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
      assertTrue(service.isItemAvailable(url));
      assertTrue(shown.contains(name));
    }
    assertEquals(base + "one.mp3", host.broadcasts("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(FROM_URI));
    Intent downloaded = host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0);
    assertEquals(base + "one.mp3", downloaded.getStringExtra(FROM_URI));
    assertEquals(service.getCachePath(base + "one.mp3"), downloaded.getStringExtra(PACKAGE + "extra.TO_PATH"));
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
    // Reading list.dat from storage shows that the cache file was saved after the last download
    // finished.
    assertTrue(AudioCacheLoader.read(host.app, "list.dat").isAvailable(base + "two.mp3"));
  }

  @Test
  public void anAvailableFileIsNotFetchedAgainUnlessOverwritten()
  {
    host.start(download("one.mp3"));
    // The second request finds one.mp3 already available, so the server still sees one request and
    // ALREADY_IN_CACHE is broadcast instead.
    host.start(download("one.mp3"));
    assertEquals(1, requests.get());
    assertEquals(base + "one.mp3", host.broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(FROM_URI));
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

    // OVERWRITE forces a second fetch despite the cached copy, raising the request count and the
    // DOWNLOADED count to two.
    host.start(download("one.mp3").putExtra(PACKAGE + "extra.OVERWRITE", true));
    assertEquals(2, requests.get());
    assertEquals(2, host.broadcasts("AudioCache.broadcast.DOWNLOADED").size());
  }

  @Test
  public void aFailedDownloadLeavesNoFileAndAForbiddenOneNeverStarts()
  {
    // missing.mp3 gets a 404 and page.html gets a 200 with an HTML type; both must end in ERROR
    // with no file left at the cache path.
    for (String name : new String[] {"missing.mp3", "page.html"}) {
      host.start(download(name));
      AudioCacheService service = host.service(AudioCacheService.class);
      assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
      assertFalse(new File(service.getCachePath(base + name)).exists());
    }
    Intent error = host.broadcasts("AudioCache.broadcast.ERROR").get(0);
    assertEquals(base + "missing.mp3", error.getStringExtra(PACKAGE + "extra.FILE"));
    assertEquals("HTTP 404 Not Found", error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
    assertEquals(2, host.broadcasts("AudioCache.broadcast.ERROR").size());

    // With the network disallowed, the request returns false before any service is started.
    NetworkPolicy.setAllowed(false);
    AudioCacheService service = host.service(AudioCacheService.class);
    assertFalse(service.requestDownloadNoAutoplay(base + "one.mp3"));
    assertNull(shadowOf(host.app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception
  {
    host.start(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
      .putExtra(PACKAGE + "extra.FILENAME", "list.dat"));
    AudioCacheService service = host.service(AudioCacheService.class);
    // The download is queued while list.dat is active, and the switch to other.dat happens before
    // it runs.
    service.requestDownloadNoAutoplay(base + "one.mp3");
    service.switchActiveCache("other.dat", false);
    host.run();

    assertEquals(base + "one.mp3", host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(FROM_URI));
    // The finished download is written into list.dat, the cache it was queued for, while
    // other.dat, now active, never gets the item.
    assertEquals(1, host.broadcasts("AudioCacheUpdater.broadcast.SAVED").size());
    assertTrue(AudioCacheLoader.read(host.app, "list.dat").isAvailable(base + "one.mp3"));
    assertFalse(service.hasItem(base + "one.mp3"));
  }
}
