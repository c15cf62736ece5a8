/*
 * Downloads one URI per queued intent to a file path taken from intent extras, and reports each
 * stage by broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * runs on the IntentService worker thread, reads the extras and calls downloadFile, which resolves
 * the destination, holds a Wi-Fi lock and hands the connection to HttpUtils with a fresh
 * ProgressListener. onStartCommand and onDestroy run on the main thread and stop a running
 * download by setting the volatile cancel flags on the service and on that listener. The fromUri
 * field records the download in flight so that a CANCEL intent can be matched against it.
 */
package com.mivorio.dev137436.app216468;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  /**
   * Replaced for each download and read on the main thread by onStartCommand and onDestroy to flag
   * the transfer in flight; null until the first download starts.
   */
  ProgressListener progressListener;

  private volatile String fromUri;
  private volatile boolean cancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the file, or the existing file when overwrite is false; returns null when an argument
   * is null or an IOException occurs, after broadcasting ERROR; a file name that cannot be
   * determined throws IllegalArgumentException instead.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
    if (fromUri == null || toPath == null)
      return null;

    File destFile = new File(toPath);
    // A directory gets a name guessed from the URI, e.g. toPath /sdcard/dl and a URI ending in
    // /song.mp3 give /sdcard/dl/song.mp3.
    if (destFile.isDirectory())
    {
      String fileName = URLUtil.guessFileName(fromUri, null, null);
      if (fileName == null)
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      destFile = new File(destFile, fileName);
    }

    // No DOWNLOADING broadcast is sent on this path, yet onHandleIntent still broadcasts
    // DOWNLOADED for the returned file.
    if (!overwrite && destFile.exists()) {
      // Pretend that we downloaded it.
      return destFile;
    }

    // Keeps Wi-Fi awake while the download runs.
    WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in the finally block frees it; a failed
        // acquire below is only logged and the download goes ahead without the lock.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      String destinationPath = destFile.getAbsolutePath();
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.DOWNLOADING");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", destinationPath);
      sendBroadcast(broadcastIntent);

      // A new listener per download, so its cancel flag starts false.
      progressListener = new ProgressListener(fromUri);

      if (fromUri == null)
        throw new IllegalArgumentException("spec cannot be null");

      HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
      if (connection != null) {
        // Checked before downloadToFile is called; being an IOException subtype, the handler below
        // broadcasts it as ERROR and returns null.
        if (unacceptableTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableTypes)) {
          throw new FileNotFoundException("Unacceptable content-type.");
        }

        HttpUtils.downloadToFile(connection, destFile, progressListener);
      }
    } catch (IOException e) {
      e.printStackTrace();
      broadcastError(fromUri, e.getMessage());
      return null;
    } finally {
      // Runs after success, IOException or any other exception, so the lock is not left held once
      // the download ends.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return destFile;
  }

  private void broadcastCancelled(String fromUri)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.CANCELLED");
    broadcastIntent.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String fromUri, String message)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
    errorIntent.putExtra("com.mivorio.dev137436.app216468.extra.ERROR_MESSAGE", message);
    sendBroadcast(errorIntent);
  }

  @Override
  public void onDestroy()
  {
	// Flags both the service and the in-flight listener, so onProgress returns true for a transfer
	// still running on the worker thread.
	cancelled = true;
	if (progressListener != null)
	  progressListener.cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A CANCEL intent was handled in onStartCommand; it is no download.
    if ("com.mivorio.dev137436.app216468.FileDownloader.action.CANCEL".equals(intent.getAction()))
      return;
    // Kept in a field so onStartCommand, on the main thread, can match a CANCEL intent's URI
    // against the download in progress.
    fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.TO_PATH");
    String accept = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev137436.app216468.extra.UNACCEPTABLE_MIME_TYPES");
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app216468.extra.OVERWRITE", true);

    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters));
      return;
    }

    File downloadedFile = downloadFile(fromUri, toPath, accept, unacceptable, overwrite);
    // Cancellation wins over success: a returned file still yields CANCELLED rather than
    // DOWNLOADED.
    if (cancelled)
      broadcastCancelled(fromUri);
    else if (downloadedFile != null)
    {
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", false);
      String destinationPath = downloadedFile.getAbsolutePath();
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.DOWNLOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", destinationPath);
      broadcastIntent.putExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", autoplay);

      sendBroadcast(broadcastIntent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals("com.mivorio.dev137436.app216468.FileDownloader.action.CANCEL")) {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
        // A CANCEL with no URI extra stops whatever is downloading; with a URI it must equal the
        // current fromUri, and an empty string never matches.
        if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
          cancelled = true;
          if (progressListener != null)
            progressListener.cancelled = true;

          broadcastCancelled(fromUri);
          stopSelf();
        }
      }
    }

    // IntentService's super call also queues this intent for onHandleIntent, including a CANCEL
    // intent, which onHandleIntent then skips.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Progress callback for one download: addBytes sums what HttpUtils reports, e.g. 4096 then 1024
   * give 5120, and onProgress broadcasts that total with progressBytes and returns the cancel
   * flag.
   */
  private final class ProgressListener implements HttpUtils.ProgressCallback
  {
	volatile boolean cancelled;
    private String fromUri;
    private long totalBytes;

    ProgressListener(String fromUri)
    {
      this.fromUri = fromUri;
    }

    @Override
    public final boolean onProgress(long progressBytes)
    {
      if (!cancelled) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev137436.app216468.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.mivorio.dev137436.app216468.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(progressIntent);
      }

      return cancelled;
    }

    @Override
    public final void addBytes(long bytes)
    {
      totalBytes += bytes;
    }
  }
}
