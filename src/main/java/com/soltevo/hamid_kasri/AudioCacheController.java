/*
 * Contract between clients and the audio cache, keyed by the audio's URL. Setters record progress,
 * state and availability, queries answer from the stored entries, and download asks for a key's
 * file with overwrite and autoplay options.
 */
package com.soltevo.hamid_kasri;

import android.app.PendingIntent;

/**
 * What a client may ask of the audio cache (AudioCacheService implements it): entry state and
 * availability, stored playback progress, cached file paths and downloads.
 */
public interface AudioCacheController {

    /** Told of every state set on a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    boolean hasEntry(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    void setAvailable(String key, boolean available);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent piAutoplay);

    CacheItem getCacheItem(String key);
}
