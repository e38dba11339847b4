/*
 * Each request runs in turn on the IntentService worker thread, while cancel requests are also
 * seen on the main thread in onStartCommand and recorded in cancelledAt. The download loop reads
 * that shared map through isCancelled, both before starting and after every buffer. Bytes go from
 * the HTTP connection into a ".part" file next to the target, which is renamed only once it is
 * complete. Every outcome leaves through report or broadcast, which copy the request's extras into
 * the broadcast.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's
 * extras. A CANCEL request stops the downloads of its URL that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = AudioCacheLoader.PREFIX;
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** The time of the last cancel request of each URL. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that is running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // Only the latest cancel per URL is kept. A cancel without a timestamp stores
            // Long.MAX_VALUE, so it matches every request of that URL, even ones sent after it.
            cancelledAt.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelledAt.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: with a cancel at 1000, a request stamped 900 is cancelled and one stamped 1100
        // runs. A request without a timestamp reads as 0, so any recorded cancel stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are also queued to the worker, but their work was already done in
        // onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // TO_PATH is required; a missing extra makes new File(null) throw a NullPointerException.
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        if (isCancelled(intent)) {
            report("CANCELLED", intent, null);
            return;
        }
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            report("DOWNLOADED", intent, null);
            return;
        }
        report("DOWNLOADING", intent, null);
        // Writing to a sibling file means the target path only ever holds a complete download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A non-200 status is thrown into the catch below, which deletes the part file and
            // reports ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Parameters are dropped before comparing, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("refused content type " + type);
            }
            // The length is -1 when the server doesn't send it, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per 16 KB read, so a cancel takes effect at the next buffer.
                    if (isCancelled(intent)) {
                        out.close();
                        part.delete();
                        report("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Because lastReport starts at 0, the first buffer always reports; after that,
                    // at most one PROGRESS every 500 ms.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = broadcast("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // A failed rename becomes an ERROR through the catch below.
            if (!part.renameTo(target)) {
                throw new IOException("can't write " + target);
            }
            report("DOWNLOADED", intent, null);
        }
        catch (IOException e) {
            part.delete();
            // Some exceptions have no message, so their toString is sent instead.
            report("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally {
            // The connection is still null if building the URL or opening it threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String event, Intent request) {
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get all the request's extras back, so they can match a broadcast to its
        // request by FROM_URI or TO_PATH.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void report(String event, Intent request, String error) {
        Intent broadcast = broadcast(event, request);
        if (error != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
