/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast. onHandleIntent reads the request extras and calls downloadFile. downloadFile resolves
 * the target file, holds a Wi-Fi lock and streams the body through HttpUtils with a
 * DownloadCallback that sends PROGRESS broadcasts; DOWNLOADED, CANCELLED or ERROR follows. Cancel
 * requests arrive in onStartCommand on the main thread and set the volatile cancelled flags that
 * the running callback reads, so the transfer is told to stop at its next progress report. Every
 * broadcast carries the caller's extras plus the source URI.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Per-download listener handed to HttpUtils.download. Other threads set its cancelled flag,
     * hence volatile, and onProgress returns that flag to ask the transfer to stop.
     */
    private final class DownloadCallback implements HttpUtils.TransferListener {
        private String uri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadCallback(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        /**
         * For a 100 MB body, 5% is 5 MB and wins. For a 10 MB body it is 512 KB, so 2097152 bytes
         * is used, as it also is while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * Progress is broadcast only while not cancelled; a true return reports cancellation to
         * the transfer loop.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(uri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        /**
         * Stores the length reported by HttpUtils, which feeds both the buffer size and the
         * TOTAL_BYTES extra.
         */
        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    /**
     * State of the current request, written on the worker thread in onHandleIntent and read on the
     * main thread by onStartCommand to match cancel requests.
     */
    private volatile String uri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Set in onCreate, and every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can reach it.
     */
    DownloadCallback callback;

    /**
     * Returns the saved file, or the existing file when overwrite is off and it already exists.
     * Returns null when the URI or path is null, or when an IOException occurred, after an ERROR
     * broadcast. IllegalArgumentException is not caught here.
     */
    private File downloadFile(String uri, String savePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri != null && savePath != null) {
            File file = new File(savePath);
            // A directory target gets a file name derived from the URI by URLUtil.guessFileName,
            // placed inside that directory.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // With overwrite off, an existing file is returned as is, with no network access and
            // no DOWNLOADING broadcast.
            boolean download = overwrite || !file.exists();

            if (download) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    // Keep Wi-Fi awake while the download runs.
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees the lock
                        // however often acquire ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged; the download goes on without the
                            // lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String path = file.getAbsolutePath();
                    broadcastStart(uri, path, intent);

                    // The fresh listener gets its own copy of the request intent, and storing it
                    // in the field lets cancellation reach it.
                    callback = new DownloadCallback(uri, new Intent(intent));
                    DownloadCallback listener = callback;
                    if (uri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A response whose content type matches a listed MIME type is rejected as
                        // FileNotFoundException, which the IOException handler turns into an ERROR
                        // broadcast.
                        if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpUtils.download(connection, file, listener);
                    }

                    // The caller checks the cancelled flag before treating this file as finished.
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(uri, e.getMessage(), intent);
                } finally {
                    // Released only if held, since acquire may have failed or never run.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return file;
            }
        }

        return null;
    }

    /**
     * Announces the start with the resolved absolute path, which differs from the requested
     * TO_PATH when that path was a directory.
     */
    private void broadcastStart(String uri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Caller extras are copied first, so the FROM_URI and TO_PATH puts below override
            // same-named caller values.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for each progress callback while not cancelled; TOTAL_BYTES is whatever setTotalBytes
     * last stored.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String error, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so a transfer still running on the
        // worker thread stops at its next progress report.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TIMESTAMP defaults to 0, which turns off the timestamp check for cancellations;
        // OVERWRITE defaults to true.
        uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev731714.app806925.extra.TIMESTAMP", 0);
        String savePath = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev731714.app806925.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.OVERWRITE", true);

        if (uri != null && savePath != null) {
            File result = downloadFile(uri, savePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence: a cancelled run sends CANCELLED and never DOWNLOADED,
            // even when a file was returned.
            if (cancelled) {
                broadcastCancelled(uri, intent);
                return;
            }

            if (result != null) {
                // File saved here.
                broadcastFinished(uri, result.getAbsolutePath(), intent);
            }
        } else {
            // A missing FROM_URI or TO_PATH is reported as ERROR without any download attempt.
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
        }

    }

    /**
     * Reports the final absolute path of the saved file, with the caller's extras copied first.
     */
    private void broadcastFinished(String uri, String filePath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * CANCEL intents are handled here on the main thread instead of being queued, because queued
     * work would wait behind the download it is meant to stop; other intents go to the
     * IntentService queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Check for CANCEL action
                if (action.equals("com.mivorio.dev731714.app806925.FileDownloader.action.CANCEL")) {
                    String uriFromIntent = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.mivorio.dev731714.app806925.extra.TIMESTAMP", 0);
                    // Ignore a cancel request older than the current download, unless either timestamp is missing
                    boolean timestampCheck = ts == 0 || timestamp == 0 || ts >= timestamp;
                    // A null FROM_URI cancels whatever is running, and an empty one cancels
                    // nothing. Otherwise the URI must equal the current one and pass the timestamp
                    // check; for example, a cancel stamped 100 against a download stamped 200 is
                    // ignored.
                    if (uriFromIntent == null || (uriFromIntent.length() > 0 && uriFromIntent.equals(uri) && timestampCheck)) {
                        cancelled = true;
                        if (callback != null) {
                            callback.cancelled = true;
                        }
                        broadcastCancelled(uri, intent);
                        stopSelf();
                    }
                    // Cancel intents never reach the work queue, whether or not they matched.
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
