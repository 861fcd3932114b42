/*
 * Downloads one URL per queued intent to a file or directory on a worker thread, reporting each
 * stage as local broadcasts that copy the request's extras. onHandleIntent reads the request,
 * downloadFile holds a Wi-Fi lock while FileFetcher writes the file, and ProgressListener relays
 * byte counts and carries the cancel flag to the fetch. Cancel intents are handled in
 * onStartCommand on the main thread, outside the queue, and set volatile flags the worker reads,
 * so a cancel only reaches the download in progress.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action of a start intent that cancels a download instead of queueing one; matched in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.lordator.fullkicaumuraibatu.FileDownloader.action.CANCEL";

    /**
     * The broadcasts below go through LocalBroadcastManager, so only receivers in this process get
     * them; each carries EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED = "com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_DOWNLOADED = "com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_DOWNLOADING = "com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_ERROR = "com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.ERROR";

    public static final String BROADCAST_PROGRESS = "com.lordator.fullkicaumuraibatu.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "com.lordator.fullkicaumuraibatu.extra.ACCEPT_HEADER";

    public static final String EXTRA_ERROR_MESSAGE = "com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE";

    public static final String EXTRA_FROM_URI = "com.lordator.fullkicaumuraibatu.extra.FROM_URI";

    public static final String EXTRA_OVERWRITE = "com.lordator.fullkicaumuraibatu.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.lordator.fullkicaumuraibatu.extra.PROGRESS_BYTES";

    /**
     * Request time used to order cancels against downloads; 0, the default, turns the age check
     * off.
     */
    public static final String EXTRA_TIMESTAMP = "com.lordator.fullkicaumuraibatu.extra.TIMESTAMP";

    public static final String EXTRA_TO_PATH = "com.lordator.fullkicaumuraibatu.extra.TO_PATH";

    public static final String EXTRA_TOTAL_BYTES = "com.lordator.fullkicaumuraibatu.extra.TOTAL_BYTES";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lordator.fullkicaumuraibatu.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before the service is
     * created.
     */
    LocalBroadcastManager localBroadcastManager;

    // instance variables
    private volatile String fromUri;

    /**
     * With fromUri, identifies the request being handled; written by the worker thread in
     * onHandleIntent and read by cancel requests on the main thread, hence volatile.
     */
    private volatile long requestTimestamp;

    /**
     * Set by a matching cancel or by onDestroy and cleared at the start of each request; checked
     * after the fetch returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the current fetch, replaced per download; its own cancelled flag is the one the
     * fetch sees while running.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null on missing
     * arguments or an IOException, which is reported as ERROR here.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // Example: toPath /sdcard/dl and a URL ending in report.pdf give /sdcard/dl/report.pdf.
        if (toFile.isDirectory()) {
            // derive the file name from the download URL
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // Skips the network when overwrite is false and the file exists; the caller then reports
        // that file as DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however acquire went.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A lock that cannot be acquired is logged and the download goes on
                        // without it.
                        e.printStackTrace();
                    }
                }
                String cacheFileName = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheFileName);
                localBroadcastManager.sendBroadcast(intent);
                // keep track of download progress
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            }
        } finally {
            // Runs on success, IOException and any other exception; isHeld avoids releasing a lock
            // that was never acquired.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the current fetch as cancelled so its next onProgress call returns true.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // Reset per request, since a cancel aimed at the previous download may have left it set.
        cancelled = false;
        fromUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        @SuppressWarnings("unchecked") ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Reported as ERROR with fromUri possibly null; downloadFile is never reached.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
            return;
        }
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, originalIntent);
        // Cancellation wins even if the file was fully written; a null file without cancel sends
        // nothing here, since downloadFile already sent ERROR or the inputs were rejected above.
        if (cancelled)
            broadcastCancelled(fromUri, originalIntent);
        else if (toFile != null) {
            String fromUri1 = fromUri;
            String toUri = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri1);
            intent.putExtra(EXTRA_TO_PATH, toUri);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent originalIntent, int flags, int startId) {
        if (originalIntent != null) {
            final String action = originalIntent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // ignore cancel requests older than the current download request
                boolean match = true;
                // Example: with the current request stamped 2000, a cancel stamped 1500 is stale
                // and ignored, while one stamped 2500 or 0 still matches.
                if (requestTimestamp != 0 && this.requestTimestamp != 0 && requestTimestamp < this.requestTimestamp)
                    match = false;
                // A null URL cancels whatever is running; an empty URL cancels nothing; otherwise
                // it must equal the current URL and not be stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
                // The running download reports CANCELLED when its fetch returns; the cancel
                // request itself is not queued.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(originalIntent, flags, startId);
    }


    /**
     * One per download; created on the worker thread and flagged cancelled from the main thread.
     */
    private final class ProgressListener implements FileFetcher.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override public final int getBufferSize() {
            // Five percent of the total with a 2 MB floor: 100 MB gives 5 MB, 10 MB gives 2 MB,
            // and a total of 0 gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // minimum of 2MB
        }

        /**
         * Sends a PROGRESS broadcast unless cancelled, and returns the cancel flag to the fetcher.
         */
        @Override public final boolean onProgress(long bytesRead) {
            if (!cancelled) {
                FileDownloader downloader = FileDownloader.this;
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                downloader.localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
