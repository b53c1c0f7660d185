/*
 * Downloads one URL to a file per request on the IntentService worker thread, streaming in 8 KB
 * chunks. Each stage goes out as a local broadcast built by send, which copies all extras of the
 * request into it. onDestroy sets a flag that the copy loop checks, so a download still running
 * when the service is destroyed deletes its partial file and ends as CANCELLED. A bad response
 * code, a rejected content type or an I/O failure ends as ERROR with ERROR_MESSAGE.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * Every broadcast carries the extras of the intent that started the download.
 */
public class FileDownloader extends IntentService {

  private static final String BROADCAST = "com.velnovex.LaurenDaigleSongOffline.FileDownloader.broadcast.";
  private static final String EXTRA = "com.velnovex.LaurenDaigleSongOffline.extra.";
  // PROGRESS is sent at most this often.
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  /**
   * Written in onDestroy on the main thread and read by the copy loop on the worker thread, hence
   * volatile.
   */
  private volatile boolean destroyed;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onDestroy()
  {
    // A download that runs when the service goes is cancelled.
    destroyed = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    // Without OVERWRITE, an existing file counts as done, and DOWNLOADED is sent without any
    // network access.
    if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
      broadcast(intent, "DOWNLOADED");
      return;
    }
    broadcast(intent, "DOWNLOADING");

    OutputStream out = null;
    try {
      URLConnection connection = new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      if (connection instanceof HttpURLConnection) {
        HttpURLConnection http = (HttpURLConnection) connection;
        // getResponseCode sends the request. Codes of 400 and up end as ERROR with a message such
        // as HTTP 404 followed by the server's reason phrase, and no file is created.
        if (http.getResponseCode() >= 400) {
          error(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
          return;
        }
      }
      String contentType = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (contentType != null && unacceptable != null) {
        for (String mimeType : unacceptable) {
          // Matching is by prefix, so an unacceptable entry text/ rejects text/html;
          // charset=utf-8.
          if (contentType.startsWith(mimeType)) {
            error(intent, "Unacceptable content type " + contentType);
            return;
          }
        }
      }
      // getContentLength returns -1 when the size is unknown, so TOTAL_BYTES is then 0.
      long total = Math.max(connection.getContentLength(), 0);

      file.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream()) {
        out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        long bytes = 0;
        long lastProgress = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
          // Checked after each read and before writing, so a cancel takes effect within one chunk.
          if (destroyed) {
            out.close();
            file.delete();
            broadcast(intent, "CANCELLED");
            return;
          }
          out.write(buffer, 0, count);
          bytes += count;
          long now = System.currentTimeMillis();
          // lastProgress starts at 0, so the first chunk always sends PROGRESS. After that, at
          // most one is sent every 250 ms, and the last bytes may get none before DOWNLOADED.
          if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
            lastProgress = now;
            Intent progress = new Intent(BROADCAST + "PROGRESS");
            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            send(intent, progress);
          }
        }
        // Closed here so that a failing close throws into the catch block instead of after
        // DOWNLOADED is sent.
        out.close();
      }
      broadcast(intent, "DOWNLOADED");
    }
    catch (IOException e) {
      // out is set only once this run has opened the file, so an error before that leaves any
      // existing file alone; a partially written file is deleted.
      if (out != null) {
        try { out.close(); } catch (IOException ignored) {}
        file.delete();
      }
      error(intent, e.toString());
    }
  }

  private void error(Intent request, String message)
  {
    Intent error = new Intent(BROADCAST + "ERROR");
    error.putExtra(EXTRA + "ERROR_MESSAGE", message);
    send(request, error);
  }

  private void broadcast(Intent request, String name)
  {
    send(request, new Intent(BROADCAST + name));
  }

  private void send(Intent request, Intent broadcast)
  {
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Every broadcast gets the request's extras, so a receiver can match it to its request by
    // FROM_URI or TO_PATH.
    broadcast.putExtras(request.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
