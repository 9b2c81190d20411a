/*
 * A single-method interface, so a caller can pass a lambda or method reference to receive the
 * result.
 */
package com.soltevo.hamid_kasri;

/**
 * Receives the tags read by AssetMetadataLoader or RemoteTrackInfoTask, on the main thread.
 * A null TrackInfo means the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
