/*
 * Reads a stream server's status line and turns it into a PlaylistTrack. doInBackground receives
 * the stream URL, opens the status page on that host, reads a bounded start of the body, strips
 * markup and hands the line to parse. Failures are not thrown: they are stored in errorCode
 * alongside streamUrl, and onPostExecute reads those fields to choose between the error-then-empty
 * report and a plain result.
 */
package com.soltevo.hamid_kasri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the SHOUTcast-style status page "/7.html" on the stream's
 * host. The page body is one line,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * Reports a PlaylistTrack to the ResultCallback on the main thread. Without usable statistics it
 * reports onError(streamUrl, code) and then onResult(PlaylistTrack.empty()), so the screen still
 * opens its dialog.
 */
class MetadataLoader extends AudioTrackInfoTask<String, PlaylistTrack> {

    /** Receives the statistics of one stream. */
    interface ResultCallback {
        void onResult(PlaylistTrack track);

        /**
         * url is the stream URL given to execute. Codes -1 (the host has no status page) and
         * -3 (the status line is malformed) are lasting; -2 (an I/O failure or time-out) is not.
         */
        void onError(String url, int errorCode);
    }

    static final int ERROR_NO_STATUS_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_MALFORMED = -3;

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36";
    private static final int TIMEOUT_MS = 10000;
    // A host that isn't a SHOUTcast server may answer with the endless stream itself.
    private static final int MAX_BYTES = 8192;

    private final ResultCallback callback;
    /**
     * Both fields are set by doInBackground and read by onPostExecute for the error report.
     */
    private String streamUrl;
    private int errorCode;

    MetadataLoader(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistTrack doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(streamUrl), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast sends its HTML pages to browsers and the audio stream to other agents.
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // An audio content type means the host sent the stream instead of a page.
            if (responseCode != HttpURLConnection.HTTP_OK
                    || (contentType != null && contentType.startsWith("audio/"))) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // Tags are removed, e.g. "<body>5,1,9,100,4,128,Song</body>" leaves
            // "5,1,9,100,4,128,Song".
            String line = readStart(connection.getInputStream()).replaceAll("<[^>]*>", "").trim();
            // A body without commas is not a status line at all, so it counts as a missing status
            // page rather than a malformed one.
            if (line.indexOf(',') < 0) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            return parse(line);
        } catch (NumberFormatException e) {
            errorCode = ERROR_MALFORMED;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Fields in order; the title may contain commas. Null when fewer than six numbers. */
    private PlaylistTrack parse(String line) {
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,A, B" gives the title "A,
        // B", and "5,1,9,100,4,128" gives six fields and an empty title.
        String[] fields = line.split(",", 7);
        if (fields.length < 6) {
            errorCode = ERROR_MALFORMED;
            return null;
        }
        PlaylistTrack track = new PlaylistTrack(fields.length == 7 ? fields[6].trim() : "");
        track.currentListeners = Integer.parseInt(fields[0].trim());
        track.status = Integer.parseInt(fields[1].trim());
        track.peakListeners = Integer.parseInt(fields[2].trim());
        track.maxListeners = Integer.parseInt(fields[3].trim());
        track.uniqueListeners = Integer.parseInt(fields[4].trim());
        track.bitrate = Integer.parseInt(fields[5].trim());
        return track;
    }

    /** The first MAX_BYTES of the body at most. */
    private static String readStart(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int read;
            // Stops at end of stream or when the buffer is full, so an endless audio answer is cut
            // at MAX_BYTES.
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(PlaylistTrack track) {
        // Null means failure, and errorCode was set during the same run.
        if (track == null) {
            callback.onError(streamUrl, errorCode);
            track = PlaylistTrack.empty();
        }
        callback.onResult(track);
    }
}
