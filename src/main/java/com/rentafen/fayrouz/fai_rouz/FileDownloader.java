/*
 * An IntentService that downloads one requested URI at a time to a file path and reports each step
 * as a local broadcast. onStartCommand runs as each intent arrives and records cancel times in a
 * static map before the intent is queued. onHandleIntent then works through the queued requests on
 * the worker thread and checks that map before and during each copy. Bytes go to a ".part" file
 * that is renamed to the target path only after the copy finishes.
 */
package com.rentafen.fayrouz.fai_rouz;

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
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Each broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras. A CANCEL request is noted
 * as soon as it arrives and stops every download of its URI requested before its TIMESTAMP,
 * whether running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.rentafen.fayrouz.fai_rouz.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.rentafen.fayrouz.fai_rouz.FileDownloader.broadcast.";
    private static final String EXTRA = "com.rentafen.fayrouz.fai_rouz.extra.";
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Maps a URI to its latest cancel TIMESTAMP; it is concurrent because onStartCommand writes it
     * on the main thread while onHandleIntent reads it on the worker thread. Entries are never
     * removed, so a URI downloads again only for a request stamped later than its last cancel.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here rather than in onHandleIntent because requests are handled in order, and a
        // cancel queued behind its download would come too late; a cancel without TIMESTAMP uses
        // the current time and so stops every earlier request.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 2000 stops requests stamped 1500 or 2000 but not one stamped 2500.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String name, Intent request, long progress, long total, String message) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match a broadcast to its request by
        // FROM_URI, TO_PATH or TIMESTAMP.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI applies to it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            send("CANCELLED", request, 0, 0, null);
            return;
        }
        send("DOWNLOADING", request, 0, 0, null);

        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " "
                        + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // This is a prefix match, so a refused "text/" entry also refuses "text/html;
                    // charset=utf-8".
                    if (type.startsWith(mimeType)) {
                        throw new IOException(type + ": " + uri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown; clamping makes PROGRESS report
            // a total of 0 then.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = System.currentTimeMillis();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one 8 KB read.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // PROGRESS is sent at most once per 500 ms, and the first can come no sooner
                    // than 500 ms after the copy began; the final byte count is carried by
                    // DOWNLOADED.
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
                        reported = System.currentTimeMillis();
                        send("PROGRESS", request, done, total, null);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", request, done, total, null);
            }
            else if (part.renameTo(new File(path))) {
                send("DOWNLOADED", request, done, total, null);
            }
            else {
                throw new IOException("Unable to write " + path);
            }
        }
        catch (IOException exception) {
            // Every I/O failure, including a non-200 status or a refused MIME type, deletes the
            // partial file and reports ERROR with zero counts and the exception text.
            part.delete();
            send("ERROR", request, 0, 0, exception.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
