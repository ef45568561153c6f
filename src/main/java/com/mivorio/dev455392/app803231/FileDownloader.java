/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager as downloading, progress, downloaded, cancelled or error.
 * onHandleIntent reads the request extras, calls downloadFile, and picks the final broadcast.
 * Cancel intents are acted on in onStartCommand on the main thread, so they can reach a download
 * that is already running. They do this by setting the shared volatile cancelled flags on the
 * service and on the current DownloadListener, and onProgress hands that flag back to FileFetcher.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * The worker thread writes these in onHandleIntent and the main thread reads them in
     * onStartCommand to decide whether a cancel request targets the running download, hence
     * volatile.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Reset at the start of each request, set by a matching cancel or by onDestroy, and checked
     * after downloadFile returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;
    DownloadListener downloadListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Receives FileFetcher callbacks for one download. Its own cancelled flag is set from the main
     * thread alongside the service's flag.
     */
    final class DownloadListener implements FileFetcher.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        /**
         * Example: a 104857600-byte file gives 5242880, which beats the 2097152 minimum, while a
         * 10485760-byte file gives 524288 and falls back to 2097152. Before setTotalBytes is
         * called, totalBytes is 0, so the minimum is used.
         */
        @Override
        public final int getBufferSize() {
            // Minimum 2MB, increase up to 5% of file size
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, and the flag is returned on every call so
            // the fetcher can see the cancellation.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file
     *
     * @param fromUri        The URI to download file at
     * @param toPath         The path to save the file to
     * @param acceptHeader   (Optional) A valid HTTP Accept header value indicating what files should be fetched
     * @param overwrite      Whether to overwrite the file if it already exists
     * @param originalIntent Original intent used to trigger file download
     * @return File instance of the downloaded file, or null if the download failed
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Null is returned when either path is missing; onHandleIntent already filters those, so
        // this guards other callers.
        File targetFile = null;

        if (fromUri == null || toPath == null) {
            return targetFile;
        }

        targetFile = new File(toPath);

        // When toPath is a directory, the file name comes from the URI alone, with no content
        // disposition or MIME type.
        if (targetFile.isDirectory()) {
            // Guess a filename from the source URI (no headers are available here)
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            targetFile = new File(targetFile, filename);
        }

        // If the file exists and overwrite is false, nothing is fetched but the existing file is
        // still returned, so the caller reports it as downloaded.
        if (overwrite || !targetFile.exists()) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock keeps Wi‑Fi active during the transfer; a lock that is not reference
            // counted is freed by a single release.
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);

                    // A failed acquire is only logged and the download goes ahead without the
                    // lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String saveToPath = targetFile.getAbsolutePath();
                broadcastDownloading(fromUri, saveToPath, originalIntent);
                // Kept in a field so onStartCommand and onDestroy can flag this download as
                // cancelled while FileFetcher runs.
                downloadListener = new DownloadListener(fromUri, new Intent(originalIntent));
                FileFetcher.fetch(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, downloadListener);
            } catch (IOException e) {
                targetFile = null;
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // isHeld is checked because acquire may have thrown or the lock may be missing.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return targetFile;
    }

    /**
     * Each broadcast helper copies the original request's extras first, so receivers get back
     * whatever they sent, such as the timestamp, then sets its own keys over them.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An in-flight fetch sees these flags through onProgress, so destroying the service stops the
     * download.
     */
    @Override
    public void onDestroy() {
        // Attempt to stop the file download process
        cancelled = true;

        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // Cancel intents were already handled in onStartCommand and only pass through the queue
        // here.
        if (ACTION_CANCEL.equals(originalIntent.getAction())) {
            return;
        }
        cancelled = false;
        currentUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp, which turns off the age check in onStartCommand.
        currentTimestamp = originalIntent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing extra means overwrite.
        boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri != null && toPath != null) {
            File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, originalIntent);

            // Cancellation is checked first, so a download stopped midway reports cancelled even
            // if a file object came back; a null file without cancellation already produced an
            // error broadcast.
            if (cancelled) {
                broadcastCancelled(currentUri, originalIntent);
            } else if (file != null) {
                broadcastDownloaded(currentUri, file.getAbsolutePath(), originalIntent);
            }
        } else {
            // currentUri may be null here, so receivers can get a null FROM_URI.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), originalIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a cancel reach a
     * download that the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                boolean timestampsMatch = true;

                // Example: a download stamped 1000 is cancelled by a request stamped 1000 or 1200,
                // but not by 900. If either stamp is 0, only the URI has to match.
                if (timestamp != 0 && currentTimestamp != 0) {
                    timestampsMatch = timestamp >= currentTimestamp;
                }

                // Cancel when no URI is given, or when the URI matches the one currently
                // being downloaded and the request is not older than that download
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && timestampsMatch)) {
                    // Attempt to stop the file download process
                    cancelled = true;

                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                }
            }
        }

        // Cancel requests still go to the superclass, so the service stops once its queue is
        // done; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extra keys shared by request intents and by every broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app803231.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app803231.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app803231.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app803231.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app803231.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app803231.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app803231.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app803231.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE";
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app803231.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app803231.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app803231.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app803231.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app803231.FileDownloader.broadcast.ERROR";
    /**
     * Cancel action: with no FROM_URI it stops any running download, and an empty FROM_URI stops
     * none.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app803231.FileDownloader.action.CANCEL";
}
