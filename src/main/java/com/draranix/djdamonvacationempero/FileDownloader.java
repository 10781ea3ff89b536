/*
 * Runs download requests one after another on the IntentService worker thread, in the order they
 * arrive. A cancel request is handled twice. onStartCommand puts its URL into cancelledUrls at
 * once, so the running copy loop sees it between chunks. When the cancel intent later reaches
 * onHandleIntent, the URL is taken out again. Before copying, a download checks the HTTP status
 * and checks the content type against the request's list of refused MIME types. It then streams
 * the body into the file and broadcasts progress after each chunk. On failure the partial file is
 * deleted.
 */
package com.draranix.djdamonvacationempero;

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
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. Each broadcast carries back every
 * extra of its request, so the receiver knows which cache file and autoplay request it belongs to.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.draranix.djdamonvacationempero.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.draranix.djdamonvacationempero.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.draranix.djdamonvacationempero.extra.";

    /**
     * URLs whose cancel has arrived. Filled on the main thread, read by the worker.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Taken here on the main thread, since queued intents only reach onHandleIntent after the
        // running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded before super queues the intent, so a download that is already looping sees
            // the cancel at its next chunk.
            cancelledUrls.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelledUrls.remove(url);
            return;
        }

        final File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The Accept value is taken from the request as given.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));

            // Any status other than 200 is treated as failure, including other 2xx codes; the
            // exception message carries the code and reason into the ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared: "text/html; charset=utf-8"
            // splits to "text/html". A missing Content-Type or a missing refused list skips the
            // check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(url + ": unacceptable content type " + type);
            }

            // -1 when the server sends no length; it is passed on as TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            // DOWNLOADING goes out only after the status and type checks pass, so a refused answer
            // produces ERROR without a DOWNLOADING broadcast first.
            send(result(intent, "DOWNLOADING"));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long bytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read returns and before writing, so a cancel takes effect
                    // when the next chunk arrives.
                    if (cancelledUrls.contains(url)) {
                        // Closed before the delete so the file is no longer open; the second close
                        // from try-with-resources is allowed by FileOutputStream.
                        out.close();
                        file.delete();
                        send(result(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One broadcast per read, so the number of PROGRESS broadcasts depends on how
                    // the stream splits the body; PROGRESS_BYTES is the running total.
                    send(result(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                }
            }
            send(result(intent, "DOWNLOADED"));

        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so unexpected failures also end in an ERROR
            // broadcast with whatever was written removed.
            file.delete();
            // String.valueOf turns a null message into the text "null", so the extra is set in
            // this case too.
            send(result(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(final Intent request, final String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so receivers get FROM_URI, TO_PATH and any caller extras
        // back with each event.
        intent.putExtras(request);
        return intent;
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
