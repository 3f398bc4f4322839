package uk.dralarix.donmoen;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service to download a file.
 * <br><br>
 * The following parameters must be included as {@link Intent} "extras"...
 * <ul>
 *     <li>{@code uk.dralarix.donmoen.extra.FROM_URI} - The URI to the source file<br></li>
 *     <li>{@code uk.dralarix.donmoen.extra.TO_PATH} - the location to save to. If this is a valid directory name, then the service will attempt to determine an appropriate filename itself.</li>
 * </ul>
 * The following parameters are optional...
 * <ul>
 *     <li>{@code uk.dralarix.donmoen.extra.ACCEPT_HEADER} - the value of an 'Accept' header to include with the download request.<br></li>
 *     <li>{@code uk.dralarix.donmoen.extra.UNACCEPTABLE_MIME_TYPES} - an {@link java.util.ArrayList} of Strings containing unacceptable MIME types. If the download gets to the point it can tell what the MIME type is, and that type is one of the unacceptable types, the download will be aborted with a broadcast of the uk.dralarix.donmoen.FileDownloader.broadcast.ERROR event.<br></li>
 *     <li>{@code uk.dralarix.donmoen.extra.OVERWRITE} - boolean to determine if the service should bother downloading/overwriting the file if it already exists. Defaults to true.<br></li>
 *     <li>{@code uk.dralarix.donmoen.extra.TIMESTAMP} - In close conjunction with the {@code uk.dralarix.donmoen.FileDownloader.action.CANCEL} action (see below). Indicates when the download was initiated. A CANCEL action carrying a timestamp earlier than that of the current download is ignored.<br></li>
 * </ul>
 * The following optional actions can be initiated using {@link android.content.Context#startService(Intent)}...
 * <ul>
 *     <li>{@code uk.dralarix.donmoen.FileDownloader.action.CANCEL} - Causes the download to cancel (if currently downloading) and the IntentService {@link FileDownloader} to kill itself. The download will be determined as the one currently in progress if the {@code uk.dralarix.donmoen.extra.FROM_URI} Intent extra matches the one being downloaded. You don't have to supply a value, in which it will auto-match to the currently downloading operation. If the extra IS supplied, however, and it does NOT match, the command will be ignored. If it does match, the {@code uk.dralarix.donmoen.extra.TIMESTAMP}, if supplied, is also considered: the download will cancel unless it was started after the cancel request was made.</li>
 * </ul>
 * <p>
 * The following broadcasts will be triggered on the broadcast manager...
 * <ul>
 *     <li>{@code uk.dralarix.donmoen.FileDownloader.broadcast.PROGRESS} - Progress update on how much has been downloaded so far.<br><br></li>
 *     <li>{@code uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADING} - a download has started.<br><br></li>
 *     <li>{@code uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADED} - the download is complete.<br><br></li>
 *     <li>{@code uk.dralarix.donmoen.FileDownloader.broadcast.ERROR} - a problem has occurred.<br><br></li>
 *     <li>{@code uk.dralarix.donmoen.FileDownloader.broadcast.CANCELLED} - the download was cancelled as requested.</li>
 * </ul>
 * </p>
 */
public class FileDownloader extends IntentService {

    // Action strings for broadcast messages.
    private static final String API_BROADCAST_DOWNLOADING = "uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADING";
    private static final String API_BROADCAST_DOWNLOADED = "uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADED";
    private static final String API_BROADCAST_PROGRESS = "uk.dralarix.donmoen.FileDownloader.broadcast.PROGRESS";
    private static final String API_BROADCAST_ERROR = "uk.dralarix.donmoen.FileDownloader.broadcast.ERROR";
    private static final String API_BROADCAST_CANCELLED = "uk.dralarix.donmoen.FileDownloader.broadcast.CANCELLED";

    /**
     * Resolves the target file, downloads into it and returns it. Returns null when fromUri or
     * toPath is null, or after an IOException, which is reported as an ERROR broadcast first.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent broadcastIntent) {
        // Check mandatory parameters.
        File toFile = null;
        if (fromUri == null || toPath == null) return null;

        // Determine the name of the target file.
        toFile = new File(toPath);
        // A directory target gets a filename guessed from the URI alone, with no
        // content-disposition or MIME type to go on.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // If the file already exists and we've been told not to overwrite, then we'll just assume the file is the one requested, and do nothing past here.
        if (!overwrite && toFile.exists()) return toFile;

        // Make sure the wifi remains active while the download is underway...
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The lock is not reference counted, so one release frees it however many times acquire
        // ran.
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        HttpURLConnection connection;
        try {
            if (wl != null) {
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            // Trigger a broadcast to say we've begun to download something, along with the target filename.
            broadcastManager.sendBroadcast(getDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), broadcastIntent));

            // Keep hold of the listener so that the download can be cancelled...
            progressListener = new ProgressReporter(fromUri, new Intent(broadcastIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            connection = HttpFetcher.connect(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Throwing an IOException subtype routes the rejection through the catch below, so
                // the caller gets an ERROR broadcast.
                if (unacceptableMimeTypes != null && HttpFetcher.containsUnacceptableType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpFetcher.download(connection, toFile, progressListener);
            }
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), broadcastIntent);
        } finally {
            // Runs on success, error and exception alike, so the lock never outlives the download.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return null;
    }


    // Event support.


    ProgressReporter progressListener;

    /**
     * Turns fetcher callbacks into PROGRESS broadcasts and carries the cancel flag back to the
     * fetcher.
     */
    final class ProgressReporter implements HttpFetcher.ProgressListener {

        ProgressReporter(String spec, Intent callerIntent) {
            fromUri = spec;
            broadcastIntent = callerIntent;
        }

        /**
         * Examples: a 100 MB file gives a 5 MB buffer; a 10 MB file gives 0.5 MB, so the 2 MiB
         * floor applies. Before setTotalBytes runs, totalBytes is 0 and the floor is used.
         */
        @Override
        public final int getBufferSize() {
            // Make the buffer size one twentieth of the size of the file, but at least 2Mb.
            return Math.max((int) (totalBytes*0.05), 1024*1024*2);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        /**
         * Returns true once cancelled; from then on no more progress is broadcast.
         */
        @Override
        public final boolean onProgress(long bytesSoFar) {
            if (!cancelled) {
                broadcastProgressUpdate(fromUri, bytesSoFar, totalBytes, broadcastIntent);
            }
            return cancelled;
        }

        private String fromUri;
        private Intent broadcastIntent;
        private long totalBytes;
        boolean cancelled;
    }

    private void broadcastCancelled(String fromUri, Intent callerIntent) {
        Intent i = new Intent();
        i.setAction(API_BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null && callerIntent.getExtras() != null) {
            // Caller extras go in first, so the values put after them win on any shared key.
            i.putExtras(callerIntent.getExtras());
        }
        i.putExtra("uk.dralarix.donmoen.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent callerIntent) {
        Intent i = new Intent();
        i.setAction(API_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null && callerIntent.getExtras() != null) {
            i.putExtras(callerIntent.getExtras());
        }
        i.putExtra("uk.dralarix.donmoen.extra.FROM_URI", fromUri);
        i.putExtra("uk.dralarix.donmoen.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastProgressUpdate(String fromUri, long progressBytes, long totalBytes, Intent callerIntent) {
        Intent i = new Intent();
        i.setAction(API_BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            i.putExtras(callerIntent.getExtras());
        }
        i.putExtra("uk.dralarix.donmoen.extra.FROM_URI", fromUri);
        i.putExtra("uk.dralarix.donmoen.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("uk.dralarix.donmoen.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * TO_PATH is replaced with the resolved absolute path, so a directory request reports the
     * guessed filename.
     */
    private static Intent getDownloadingBroadcast(String fromUri, String toPath, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction(API_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.donmoen.extra.TO_PATH", toPath);
        return intent;
    }

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts only reach receivers in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    @Override
    public void onDestroy() {
        // Stopping the service also stops a running download at its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }


    // Handling service start and starting the download.


    public FileDownloader() {
        // Names the worker thread that runs onHandleIntent, one queued intent at a time.
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was dealt with in onStartCommand; queued here it is no download request.
        if ("uk.dralarix.donmoen.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in fields so a later CANCEL request can be matched against this download.
        fromUri = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
        timestamp = intent.getLongExtra("uk.dralarix.donmoen.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("uk.dralarix.donmoen.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("uk.dralarix.donmoen.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("uk.dralarix.donmoen.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("uk.dralarix.donmoen.extra.OVERWRITE", true);

        // Check mandatory parameters.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);

        // Checked before the success case, so a cancelled download reports CANCELLED, never
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (toFile != null) {
            // Final message to say who we were and where we downloaded to.
            Intent i = new Intent();
            i.setAction(API_BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("uk.dralarix.donmoen.extra.FROM_URI", fromUri);
            i.putExtra("uk.dralarix.donmoen.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(i);

        }
        // do nothing past here... errors sent elsewhere.
    }

    /**
     * Cancel is handled here because onHandleIntent is busy with the current download and would
     * only see the request after it finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("uk.dralarix.donmoen.FileDownloader.action.CANCEL")) {
                // Only cancel if the request names no URI, or names the current download and wasn't issued before it started.
                String cancelFromUri = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("uk.dralarix.donmoen.extra.TIMESTAMP", 0);
                // A timestamp of 0 means none was given and never blocks the cancel. Example: a
                // download started at 1000 ignores a cancel stamped 900 but obeys one stamped
                // 1000.
                boolean proceed = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // An empty URI matches nothing, so the request is ignored.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && proceed)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
