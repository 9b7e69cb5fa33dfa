package com.bellaro.ApplaudeSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast page 7.html beside the stream, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /** The server answered, but not with the page: it has none to ask for again. */
    private static final int NO_PAGE = -1;
    /** The connection failed; a later try may get through. */
    private static final int NO_CONNECTION = -2;
    /** The page does not read as a status line. */
    private static final int BAD_PAGE = -3;

    private final TrackSearch.Callback callback;
    private String url;

    StreamInfoTask(TrackSearch.Callback callback) {
        this.callback = callback;
    }

    /** A TrackSearchResult, or the Integer code of the failure. */
    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // SHOUTcast sends the page only to browsers and the stream itself to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return NO_PAGE;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return NO_CONNECTION;
        }
        // The values sit in the html body; the song title may hold commas itself.
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) return BAD_PAGE;
        TrackSearchResult result = new TrackSearchResult();
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return BAD_PAGE;
        }
        result.songTitle = values[6].trim();
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackSearchResult) callback.onResult((TrackSearchResult) result);
        else callback.onError(url, (Integer) result);
    }
}
