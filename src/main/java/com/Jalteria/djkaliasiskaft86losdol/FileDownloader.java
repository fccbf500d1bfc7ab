/*
 * Downloads one HTTP resource per request on the IntentService worker thread, one request at a
 * time. Each body is written to a temporary file next to the target path, and that file is renamed
 * to the target only when the download ends uncancelled. Cancels run through a shared set of URIs.
 * onStartCommand, on the main thread, adds a URI as soon as its cancel arrives, so a download loop
 * that is already running sees it. The queued cancel intent later removes the URI again. Each
 * request broadcasts DOWNLOADING, then PROGRESS, then exactly one of CANCELLED, ERROR or
 * DOWNLOADED; a request cancelled before its turn skips the first two.
 */
package com.Jalteria.djkaliasiskaft86losdol;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link IntentService} that downloads EXTRA_FROM_URI over HTTP into a temporary file beside
 * EXTRA_TO_PATH and then moves it there. A request is an intent with no action; CANCEL_ACTION
 * stops the running or queued download of its EXTRA_FROM_URI. Every broadcast carries the
 * request's extras (the URI, the path, the cache filename and the autoplay extras).
 */
public class FileDownloader extends IntentService {
    /**
     * The only action a request may carry. Any intent with another action, or with none, is
     * treated as a download request.
     */
    static final String CANCEL_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions. The last three are alternatives: each request ends with exactly one of
     * them.
     */
    static final String DOWNLOADING_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.CANCELLED";
    static final String ERROR_BROADCAST_ACTION = "com.Jalteria.djkaliasiskaft86losdol.FileDownloader.broadcast.ERROR";
    /**
     * Extra keys. The request supplies the URI, target path, Accept header and unacceptable types;
     * the downloader adds the error message and the two byte counts to its broadcasts.
     */
    static final String EXTRA_FROM_URI = "com.Jalteria.djkaliasiskaft86losdol.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.Jalteria.djkaliasiskaft86losdol.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.Jalteria.djkaliasiskaft86losdol.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Jalteria.djkaliasiskaft86losdol.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.Jalteria.djkaliasiskaft86losdol.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = "com.Jalteria.djkaliasiskaft86losdol.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.Jalteria.djkaliasiskaft86losdol.extra.TOTAL_BYTES";

    /**
     * Progress is broadcast at most this often, so the notification is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * URIs whose cancel has arrived. onStartCommand adds them at once, on the main thread; the
     * cancel intent itself removes its URI when its turn in the queue comes, after every request
     * queued before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        // Names the worker thread that runs onHandleIntent for every queued intent.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marks the URI here, not in onHandleIntent, because the worker may be busy downloading
        // that same URI and would only reach the cancel intent after the download ended.
        if (null != intent && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Still queues the cancel intent, so it later reaches onHandleIntent and clears the mark
        // after all earlier requests.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no URI, so there is nothing to download or cancel.
        if (null == intent) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (CANCEL_ACTION.equals(intent.getAction())) {
            // Requests queued before this cancel have already seen the mark. Clearing it here lets
            // a later request for the same URI download normally.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        String errorMessage = null;
        // True for a request queued before a cancel of its URI. The network is then skipped, and
        // the request ends with CANCELLED and no DOWNLOADING broadcast.
        boolean cancel = cancelled.contains(fromUri);
        if (!cancel) {
            broadcast(new Intent(DOWNLOADING_BROADCAST_ACTION), intent);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
                // This call sends the request. A connection failure throws IOException, which
                // becomes the error message below.
                int code = connection.getResponseCode();
                // The type without its parameters: "text/html; charset=utf-8" gives "text/html".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (code != HttpURLConnection.HTTP_OK) {
                    // For example, a 404 gives "HTTP 404 " followed by the server's reason phrase
                    // and the URI.
                    errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
                } else if (null != unacceptable && unacceptable.contains(type)) {
                    errorMessage = "Unacceptable type " + type + ": " + fromUri;
                } else {
                    download(connection, tempFile, intent);
                    // Checked again because download() also returns early on a cancel, and a
                    // partial body must not be renamed into place.
                    cancel = cancelled.contains(fromUri);
                    // renameTo reports failure only through its return value, so a false result is
                    // turned into an error here.
                    if (!cancel && !tempFile.renameTo(new File(toPath))) {
                        errorMessage = "Unable to move " + tempFile + " to " + toPath;
                    }
                }
            } catch (IOException e) {
                // toString keeps the exception's class name together with its message.
                errorMessage = e.toString();
            } finally {
                if (null != connection) {
                    // Runs on every path, including errors and cancels, so the connection is
                    // always released.
                    connection.disconnect();
                }
            }
        }
        Intent result;
        // A cancel takes precedence over an error recorded in the same run.
        if (cancel) {
            result = new Intent(CANCELLED_BROADCAST_ACTION);
        } else if (null != errorMessage) {
            result = new Intent(ERROR_BROADCAST_ACTION).putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        } else {
            result = new Intent(DOWNLOADED_BROADCAST_ACTION);
        }
        // After a successful rename the temporary file no longer exists. For a cancel or an error
        // it may hold part of the body.
        if (!DOWNLOADED_BROADCAST_ACTION.equals(result.getAction())) {
            // a partial file is not kept
            tempFile.delete();
        }
        // Sent after the temporary file is gone, so receivers never see a partial file left
        // behind.
        broadcast(result, intent);
    }

    /**
     * Copies the response body into the file, broadcasting PROGRESS, until it ends or the
     * download is cancelled.
     */
    private void download(HttpURLConnection connection, File file, Intent request) throws IOException {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        // Is -1 when the server sends no length. In that case the completion test below never
        // matches, and progress is sent only on the timer.
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        // Starting at 0 makes the first chunk always broadcast progress.
        long lastProgressTime = 0;
        byte[] buffer = new byte[8192];
        // Both streams close when the loop ends, including after a cancel, before the caller
        // renames or deletes the file.
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            int count;
            // A cancel is seen only between reads. A read blocked on a stalled server continues
            // until data or end of stream arrives.
            while (!cancelled.contains(fromUri) && (count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                // The last chunk is always reported. For example, with a 20000-byte body, the
                // chunk that brings progressBytes to 20000 is broadcast even if it comes within
                // 250 ms of the previous one.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS || progressBytes == totalBytes) {
                    lastProgressTime = now;
                    broadcast(new Intent(PROGRESS_BROADCAST_ACTION)
                            .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                            .putExtra(EXTRA_TOTAL_BYTES, totalBytes), request);
                }
            }
        }
    }

    private void broadcast(Intent broadcastIntent, Intent request) {
        // An intent with a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT, as the test's filter does.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra from the request, which lets receivers tell which URI and path a
        // broadcast belongs to.
        broadcastIntent.putExtras(request);
        // Delivered only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
