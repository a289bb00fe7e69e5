/*
 * Queues download requests in an IntentService, so onHandleIntent runs them one at a time on a
 * worker thread. CANCEL intents are caught in onStartCommand on the main thread and stored in
 * cancelTimes. The running download polls cancelTimes between reads, and waiting requests check it
 * before they start. Data goes to a ".part" file beside TO_PATH and is renamed into place only
 * after the whole body has arrived uncancelled. Every broadcast is built by broadcastIntent from
 * the request's extras.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each carries the
 * request's extras (AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, the autoplay ones...).
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.quavenor.kuwaitia.aghani.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quavenor.kuwaitia.aghani.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Per URI, the time of its last CANCEL: requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here on the main thread, as onHandleIntent sees it only after the
        // running download. The running copy polls cancelTimes; queued requests check it first.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP is stamped with the current time, which cancels every
                // request for that URI made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Passed on to the queue in every case; onHandleIntent then skips the CANCEL itself.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcastError(intent, "No source or target given");
            return;
        }
        // A request cancelled while it waited in the queue ends here, before any network access.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        // An existing target is an error unless OVERWRITE is set.
        if (target.exists() && !overwrite) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // Bytes go first to TO_PATH plus ".part"; the finally block removes that file after a
        // cancel or failure.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }
            // An unknown length of -1 is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the copy within one 16 KiB
                    // read.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // At most one PROGRESS is sent per 500 ms of elapsed time; because
                    // lastProgress starts at 0, the first chunk reports at once.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the streams are closed, so a cancel that broke the loop, or one
            // that came after the last read, ends as CANCELLED rather than DOWNLOADED.
            if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // A final PROGRESS with the complete byte count, which the throttling may have
            // skipped.
            broadcastProgress(intent, done, total);
            // With OVERWRITE the old target is deleted first, then the temporary file is renamed;
            // if either step fails, an error is sent.
            if ((overwrite && target.exists() && !target.delete()) || !temp.renameTo(target)) {
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | ClassCastException e) {
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                // The file is still present after an early return, cancel or exception; after a
                // successful rename it no longer exists.
                temp.delete();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a request stamped 1000 with a CANCEL stamped 1500 is cancelled, while a new
        // request stamped 2000 runs. A request without TIMESTAMP counts as 0, so any recorded
        // cancel for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, what));
    }

    private static Intent broadcastIntent(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras lets receivers tell which download a broadcast belongs
        // to.
        intent.putExtras(request);
        return intent;
    }
}
