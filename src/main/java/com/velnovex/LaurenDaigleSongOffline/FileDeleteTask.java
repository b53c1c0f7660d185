/*
 * Deletes one file on the AsyncTask background thread and passes File.delete's result to the
 * callback on the main thread. Only the first path given to execute is used, and false stands both
 * for a failed delete and for a file that was not there.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, and reports whether it is
 * gone on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteCallback {
    void onDeleteResult(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    callback.onDeleteResult(success);
  }
}
