/*
 * Background task that opens an asset's byte range with MediaMetadataRetriever, builds a TrackInfo
 * from it and hands that, or null, to the callback in onPostExecute.
 */
package com.soltevo.hamid_kasri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset file, given as an AssetFileDescriptor (which it
 * closes), and reports them, or null when the file can't be read, to a TrackInfoCallback.
 */
class AssetMetadataLoader extends AudioTrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes inside the descriptor's file rather than
            // the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source that can't be read yields null, which the callback must accept.
            return null;
        } finally {
            // Both closes sit in finally, so the retriever and the descriptor are released on
            // success and failure alike.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
