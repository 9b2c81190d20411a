/*
 * doInBackground opens the URL with a MediaMetadataRetriever and builds a TrackInfo from it, then
 * onPostExecute passes that result, or null on failure, to the callback given at construction.
 */
package com.soltevo.hamid_kasri;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of an audio file at an http URL and reports them, or null when
 * the file can't be read, to a TrackInfoCallback.
 */
class RemoteTrackInfoTask extends AudioTrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument overload takes local paths only; this one opens URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
