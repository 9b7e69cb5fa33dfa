package com.bellaro.ApplaudeSounds;

import android.content.Intent;
import android.os.SystemClock;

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
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request at a time. Every broadcast echoes
 * AUDIO_CACHE_FILENAME, so AudioCacheService can tell which cache file a reply belongs to.
 */
public class FileDownloader extends AudioCacheWorker {

    static final String ACTION_CANCEL = "com.bellaro.ApplaudeSounds.FileDownloader.action.CANCEL";

    /** Progress broadcasts come at most this often, plus one when the body is complete. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * The time of the last cancel per uri. A request made at or before that time is cancelled,
     * whether it is still queued or already running; a later request is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, since the worker may be busy with the very
     * download it stops. It still goes through the queue so the service stops as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        Intent extras = new Intent().putExtra(EXTRA + "FROM_URI", fromUri)
            .putExtra(EXTRA + "TO_PATH", toPath)
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        if (isCancelled(fromUri, timestamp)) {
            reply("CANCELLED", extras);
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply("ERROR", extras.putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + toPath));
            return;
        }
        reply("DOWNLOADING", extras);
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Only the media type counts, without parameters such as "; charset=utf-8".
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type: " + type);
            }
            long total = connection.getContentLengthLong();
            long read = 0;
            // So the first buffer is reported whatever the clock reads.
            long lastProgress = -PROGRESS_INTERVAL_MS;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (destroyed || isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    read += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS || read == total) {
                        lastProgress = now;
                        reply("PROGRESS", new Intent().putExtras(extras)
                            .putExtra(EXTRA + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
                complete = !destroyed && !isCancelled(fromUri, timestamp);
            }
            if (complete) {
                // The request's own extras go along, AUTOPLAY and AUTOPLAY_INTENT among them.
                reply("DOWNLOADED", new Intent().putExtras(intent));
            } else {
                reply("CANCELLED", extras);
            }
        } catch (IOException e) {
            reply("ERROR", extras.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A partial file would be refused as existing by the next request for it.
            if (!complete) {
                file.delete();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }
}
