/*
 * Copies three tags out of a prepared MediaMetadataRetriever when it is constructed, so the
 * retriever can be released right afterwards, as RemoteTrackInfoTask does.
 */
package com.soltevo.hamid_kasri;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of an audio file, as MediaMetadataRetriever reads them; a tag the file
 * lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is already set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the raw string the file holds; it is not parsed.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
