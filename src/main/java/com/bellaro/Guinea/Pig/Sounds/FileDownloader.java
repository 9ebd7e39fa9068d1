/*
 * onStartCommand turns each start into a message for a single HandlerThread, so downloads run
 * strictly in start order while the main thread stays free. Each message carries its start id in
 * arg1. WorkerHandler runs download for download requests and then calls stopSelf with that id.
 * The cancelledAt map is the one piece of state shared between threads: the main thread writes it,
 * and the worker reads it before and during each copy. Every outcome of download goes out through
 * the broadcast helpers, which all build their intent with resultIntent.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads one file per start intent, one after another on a worker thread, like an
 * IntentService. FROM_URI is fetched over HTTP(S) and written to TO_PATH (through a temporary
 * file, so TO_PATH only ever holds a whole download).
 * <p>
 * CANCEL is handled on the main thread as soon as it arrives, so it reaches a download that is
 * already running: the copy loop checks for it after every read.
 * <p>
 * Each step is told with a local broadcast carrying FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT as they were given.
 */
public class FileDownloader extends Service {

    /**
     * This is the action of a start intent that cancels downloads of its FROM_URI extra. A start
     * with any other action, or none, is treated as a download request.
     */
    static final String ACTION_CANCEL = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.action.CANCEL";

    /**
     * DOWNLOADING is sent only after a request passes its extras check and the queued-cancel
     * check. PROGRESS is only sent after that.
     */
    static final String BROADCAST_DOWNLOADING = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.bellaro.Guinea.Pig.Sounds.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.bellaro.Guinea.Pig.Sounds.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.bellaro.Guinea.Pig.Sounds.extra.TO_PATH";
    /**
     * These two extras shape the request only and are never copied into a broadcast.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.bellaro.Guinea.Pig.Sounds.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bellaro.Guinea.Pig.Sounds.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bellaro.Guinea.Pig.Sounds.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.bellaro.Guinea.Pig.Sounds.extra.AUTOPLAY_INTENT";
    /**
     * These extras appear only on replies: the two byte counts on PROGRESS and the message on
     * ERROR.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.bellaro.Guinea.Pig.Sounds.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.bellaro.Guinea.Pig.Sounds.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.bellaro.Guinea.Pig.Sounds.extra.ERROR_MESSAGE";

    // Shortest time between two PROGRESS broadcasts.
    private static final long PROGRESS_INTERVAL_MS = 250;

    private volatile Looper workerLooper;
    private volatile Handler workerHandler;

    // For each url, the start id of the latest CANCEL. A download is cancelled when a CANCEL for
    // its url came in after it (with a higher start id), so an old CANCEL never stops a download
    // asked for later.
    private final Map<String, Integer> cancelledAt = new ConcurrentHashMap<String, Integer>();

    private LocalBroadcastManager broadcastManager;

    // Runs the queued downloads one at a time, then stops the service once the last start is done.
    private final class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // CANCEL messages and null intents carry no obj, so they only reach stopSelf.
            if (msg.obj instanceof Intent) {
                download((Intent) msg.obj, msg.arg1);
            }
            // stopSelf(startId) stops the service only when this is the newest start id, so a
            // start still queued behind this one keeps the service alive.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        HandlerThread thread = new HandlerThread("FileDownloader");
        // There is one worker thread, so only one download runs at a time. onCreate runs before
        // any onStartCommand, so workerHandler exists when the first message is sent.
        thread.start();
        workerLooper = thread.getLooper();
        workerHandler = new WorkerHandler(workerLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded at once; the message queued below only lets the service stop in turn.
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) cancelledAt.put(url, startId);
        } else {
            msg.obj = intent;
        }
        workerHandler.sendMessage(msg);
        // After the process is killed, the system does not recreate the service just to deliver a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting drops any messages still queued, and no broadcasts are sent for them.
        workerLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @return true if a CANCEL for the url came in after the download with this start id
     */
    private boolean isCancelled(String url, int startId) {
        Integer cancelId = cancelledAt.get(url);
        // Example: a download started with id 3 and a CANCEL with id 5 for its url give 5 > 3, so
        // it is cancelled. A request for the same url with id 6 is not.
        return cancelId != null && cancelId > startId;
    }

    /**
     * Downloads one file; runs on the worker thread.
     * @param request the start intent
     * @param startId the start id the intent came with
     */
    private void download(Intent request, int startId) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // String.valueOf turns a null url into the text null in the message instead of
            // throwing.
            broadcastError(request, getString(R.string.download_error_failed, String.valueOf(fromUri)));
            return;
        }

        // Cancelled while it waited in the queue
        if (isCancelled(fromUri, startId)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, request);

        File target = new File(toPath);
        // The .part file sits in the target's own folder, so renameTo stays within one directory.
        // FileOutputStream truncates any .part file left from before.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Until the file is in place, any way out of here removes the temporary file.
        boolean finished = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // Codes below 400 go on to the content-type check and the body.
            if (responseCode >= 400) {
                broadcastError(request, getString(R.string.download_error_http_status, responseCode, fromUri));
                return;
            }

            // The content type is compared without its parameters (such as "; charset=...").
            String contentType = connection.getContentType();
            if (contentType != null) {
                // For example, "audio/mpeg; charset=binary" becomes "audio/mpeg" before the
                // case-insensitive match.
                int semicolon = contentType.indexOf(';');
                if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
                contentType = contentType.trim();
                // A missing list accepts every type. A response without a Content-Type header
                // skips the check entirely.
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        if (contentType.equalsIgnoreCase(mimeType)) {
                            broadcastError(request, getString(R.string.download_error_mime_type, contentType, fromUri));
                            return;
                        }
                    }
                }
            }

            // -1 when the server does not say; sent as 0.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0L);
            long progressBytes = 0;
            long lastProgressTime = SystemClock.uptimeMillis();
            boolean cancelled = false;

            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The flag is checked before each chunk is written, so a cancel stops the copy
                // within one read and the chunk just read is discarded.
                if (isCancelled(fromUri, startId)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;

                long now = SystemClock.uptimeMillis();
                // Throttled by uptime: with a 250 ms spacing, a fast download sends at most about
                // four PROGRESS broadcasts a second, plus the final one.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                    lastProgressTime = now;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
            // The stream is closed before the rename so the file is complete and released. It is
            // set to null so finally does not close it again.
            out.close();
            out = null;

            // A CANCEL that came in during the last read still counts. The partial file goes
            // before CANCELLED is told, so no receiver finds it.
            if (cancelled || isCancelled(fromUri, startId)) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }

            // A last PROGRESS goes out with the full count, because the throttle may have skipped
            // the final chunks.
            broadcastProgress(request, progressBytes, totalBytes);

            // renameTo reports failure by returning false rather than throwing. finished is still
            // false then, so finally removes the temp file.
            if (!temp.renameTo(target)) {
                broadcastError(request, getString(R.string.download_error_failed, fromUri));
                return;
            }
            // From here the temp file has become the target, so finally must not delete it.
            finished = true;
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException e) {
            // A malformed URL, a failed connect, a failed read and a failed write all end here
            // with the same message.
            broadcastError(request, getString(R.string.download_error_failed, fromUri));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // no-op
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no-op
                }
            }
            if (connection != null) connection.disconnect();
            // This removes a partial .part file after errors and early returns. When no temp file
            // was made, delete just returns false.
            if (!finished) temp.delete();
        }
    }

    /**
     * Makes a broadcast of the given action carrying the request's identifying extras.
     */
    private Intent resultIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        // Because this category is set, IntentFilter matching requires a receiver's filter to
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is always present on replies; it is false when the request lacked it.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // A request without an autoplay PendingIntent yields a reply without that extra.
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(resultIntent(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = resultIntent(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // A totalBytes of 0 means the server gave no length.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultIntent(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
