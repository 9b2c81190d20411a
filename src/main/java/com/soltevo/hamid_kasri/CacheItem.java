/*
 * A mutable record; copy() builds a new instance with the same values. Every field is a primitive,
 * a String or an enum, so the copy shares nothing mutable.
 */
package com.soltevo.hamid_kasri;

/**
 * One entry of the audio cache: the file a URL (the key) is downloaded to, whether that file is
 * there, the entry's state and the stored playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * The URL the entry belongs to; empty in a new item.
     */
    public String key = "";
    /** Absolute path of the cached file, "" when none was chosen yet. */
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * The adapter treats any value above 0 as a stored position that can be rewound.
     */
    public int progress;
    /** Time of the last change, used to pick the newer entry when maps are merged. */
    public long modified;

    /** A new item with no file, not downloaded, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheItem copy() {
        CacheItem item = new CacheItem();
        item.key = key;
        item.path = path;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        item.modified = modified;
        return item;
    }
}
