/*
 * Runs as a queued Android service. onStartCommand runs on the main thread and records each
 * request in pending, or each cancel in cancelled, before the base class queues the intent;
 * onHandleIntent then takes the queued downloads one at a time on its worker thread. download
 * follows redirects, checks the status and content type, and streams the body into TO_PATH plus
 * ".part", checking the shared cancelled map before every write, then renames the part file onto
 * TO_PATH. Every outcome goes back as a local broadcast built by broadcastIntent from the
 * request's own extras, so a receiver can tell which request it belongs to.
 */
package com.soltevo.hamid_kasri;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and answers with local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's extras. An answer
 * of a type in UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops a queued or running
 * download of FROM_URI requested up to its TIMESTAMP, and answers CANCELLED at once when there is
 * none.
 */
public class FileDownloader extends IntentService {

    /**
     * The action that asks for a cancel; any other intent, whatever its action, is a download
     * request.
     */
    private static final String CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra key read from requests and added to broadcasts.
     */
    private static final String EXTRA = "com.example.player.extra.";

    /** Cancel time by URI: downloads requested at or before it are cancelled. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /** Number of downloads queued or running by URI. */
    private final Map<String, Integer> pending = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel is handled here rather than in the queue, because queued intents run only after
        // the download in progress, which may be the one it must stop.
        if (CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it stops every earlier request
            // for the URI; e.g. requests stamped 1000 and 2000 are both cancelled by a cancel at
            // 2500.
            cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // With nothing queued or running for the URI, no download will report CANCELLED, so
            // the answer is sent here.
            if (!pending.containsKey(uri)) {
                broadcast(intent, "CANCELLED");
            }
        } else {
            // Counted before queueing, so a cancel that arrives while earlier downloads run still
            // sees this request as pending.
            Integer count = pending.get(uri);
            pending.put(uri, (count == null) ? 1 : count + 1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were fully handled in onStartCommand, which queued them as well.
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, uri);
        } finally {
            Integer count = pending.get(uri);
            if ((count != null) && (count > 1)) {
                pending.put(uri, count - 1);
            } else {
                pending.remove(uri);
            }
        }
    }

    private void download(Intent request, String uri) {
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network call.
        if (isCancelled(uri, timestamp)) {
            broadcast(request, "CANCELLED");
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to this side file first, so TO_PATH appears only when complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            URL url = new URL(uri);
            int code;
            // follows redirects, also between http and https, which HttpURLConnection won't
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Stops at a non-3xx code, at a 3xx without Location, or after five redirects; in
                // the last case the 3xx code fails the status check below and is reported as an
                // error.
                if ((code / 100 != 3) || (location == null) || (redirects == 5)) {
                    break;
                }
                url = new URL(url, location);
                // Only the final connection stays open; it is read below and disconnected in the
                // finally block.
                connection.disconnect();
            }
            if ((code < 200) || (code > 299)) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, e.g. "Text/HTML; charset=UTF-8" becomes
            // "text/html"; a missing type becomes the empty string and is matched like any other
            // entry.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) {
                error(request, "Unacceptable content type: " + type);
                return;
            }
            broadcast(request, "DOWNLOADING");

            // getContentLength gives -1 when the length is unknown, which is sent as TOTAL_BYTES
            // 0.
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            // Starting at 0 means the first chunk always sends PROGRESS; after that, progress goes
            // out at most once per 500 ms.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Checked before each write, so a cancel stops the download within one buffer, and
                // the finally block deletes the part file.
                if (isCancelled(uri, timestamp)) {
                    broadcast(request, "CANCELLED");
                    return;
                }
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= 500) {
                    lastProgress = now;
                    Intent progress = broadcastIntent(request, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Closed and nulled before the rename, so the whole file is on disk and the finally
            // block does not close it twice.
            out.close();
            out = null;
            // An existing target is an error unless OVERWRITE is set and deleting the target
            // succeeds; with OVERWRITE false it always reports "File exists".
            if (target.exists() && !(request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.delete())) {
                error(request, "File exists: " + target);
            } else if (!part.renameTo(target)) {
                error(request, "Unable to write " + target);
            } else {
                broadcast(request, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Connection, read, write and malformed-URL failures all end here, with the
            // exception's class and message as the text.
            error(request, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the part file is deleted anyway
                }
            }
            // Removes the partial file after an error or cancel; after a successful rename nothing
            // is left at this path.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelled.get(uri);
        // A request is cancelled when the cancel time is no earlier than its own: a request at
        // 1000 is cancelled by a cancel at 1000 but not by one at 999.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void error(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, event));
    }

    private static Intent broadcastIntent(Intent request, String event) {
        Intent intent = new Intent("com.example.player.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get back FROM_URI, TO_PATH and whatever else
        // the request held.
        intent.putExtras(request);
        return intent;
    }
}
