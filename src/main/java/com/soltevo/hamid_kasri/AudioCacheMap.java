/*
 * Holds the audio cache entries in a HashMap guarded by the instance lock. Setters stamp entries
 * with the current time through change(), and status-listener calls happen after the lock is
 * released. mergeFrom combines two maps by that stamp and by the downloaded flag, then deletes the
 * losing files on background tasks. save and load turn the map into a versioned JSON file and back
 * under a static lock; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater call them from
 * their worker threads.
 */
package com.soltevo.hamid_kasri;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by key (the URL of the audio): thread-safe, told to a StatusListener
 * on state changes, mergeable with another map and stored as JSON in a cache file.
 */
public class AudioCacheMap {

    /** Told when the map deleted the file of an entry it dropped in a merge. */
    public interface EntryDeleteListener {
        void onEntryDeleted(String ownerKey, String path, boolean deleted);
    }

    /** A placeholder map, compared by identity only; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder under the shared music directory that holds the downloaded files. */
    private static final String DIRECTORY_NAME = "hamid_kasri";

    /** Guards cache files, which the saver, the loader and the updater share. */
    private static final Object FILE_LOCK = new Object();

    /**
     * Volatile because they are read outside the lock, in notifyStatus and in delete callbacks,
     * and may be set from another thread.
     */
    volatile EntryDeleteListener onDeleteListener;
    volatile AudioCacheController.StatusListener statusListener;

    /**
     * Guarded by this: every access is in a synchronized method or block, or in a helper called
     * while the lock is held.
     */
    private final Map<String, CacheItem> entries = new HashMap<>();

    public AudioCacheMap(EntryDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // A copy keeps callers from changing the stored entry without the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, adding the entry if needed, and tells the status listener every time. */
    public void setState(String key, CacheItem.CacheState state) {
        // The listener is called after the lock is released, so it may call back into the map
        // without blocking other threads on this lock.
        synchronized (this) {
            change(key).state = state;
        }
        notifyStatus(key, state);
    }

    /** Records whether the entry's file is there; a change is told to the status listener. */
    public void setAvailable(String key, boolean available) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entries.get(key);
            // A missing key is added even when available is false; an existing entry with the same
            // flag is left unstamped and no notice is sent.
            if ((item == null) || (item.downloaded != available)) {
                item = change(key);
                item.downloaded = available;
                changed = item.state;
            }
        }
        if (changed != null) {
            notifyStatus(key, changed);
        }
    }

    /** Stores the playback position; a change is told to the status listener. */
    public void setProgress(String key, int progress) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entries.get(key);
            // Same rule as setAvailable: equal progress on an existing entry changes nothing, so
            // repeated position updates neither stamp nor notify.
            if ((item == null) || (item.progress != progress)) {
                item = change(key);
                item.progress = progress;
                changed = item.state;
            }
        }
        if (changed != null) {
            notifyStatus(key, changed);
        }
    }

    /** True when the entry is recorded as downloaded (the file itself is not checked). */
    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return (item != null) && item.downloaded;
    }

    /** The entry's absolute file path, or "" when there is none. */
    public synchronized String getPath(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        change(key).path = path;
    }

    /** Absolute path of the folder the downloads go to. */
    public String getDirectory() {
        // The path is in shared external storage under the public Music folder; the folder itself
        // is not created here.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * An absolute path in getDirectory() named after the URL's last segment, with "_N" added
     * before the extension while a file or another entry already uses the name.
     */
    public synchronized String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores;
        // for example "My Song (live).mp3" becomes "My_Song__live_.mp3".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the base: ".hidden" has no extension, while
        // "a.b.mp3" splits into "a.b" and ".mp3".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String directory = getDirectory();
        String path = new File(directory, name).getAbsolutePath();
        // Tries numbered names until one is neither on disk nor held by another key: if song.mp3
        // exists, song_1.mp3 is tried, then song_2.mp3. A path held by this same key counts as
        // free.
        for (int n = 1; new File(path).exists() || isUsedByOther(path, key); n++) {
            path = new File(directory, base + "_" + n + extension).getAbsolutePath();
        }
        return path;
    }

    /**
     * Copies the other map's entries into this one. Where both have a key, the downloaded entry
     * wins, else the newer one (this map's on a tie). A losing entry's own file is deleted and
     * the result told to the EntryDeleteListener. Call on the main thread.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this lock is taken, so the
        // two locks are never held together.
        List<CacheItem> theirs = other.snapshot();
        final List<CacheItem> losers = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = entries.get(item.key);
                CacheItem winner = item;
                CacheItem loser = mine;
                // When the downloaded flags differ, mine wins if it is the downloaded one; when
                // they match, mine wins unless its stamp is older. Example: both downloaded, mine
                // stamped 100 and theirs 200, so theirs wins; with both at 200, mine stays.
                if ((mine != null) && (mine.downloaded != item.downloaded ? mine.downloaded : mine.modified >= item.modified)) {
                    winner = mine;
                    loser = item;
                }
                // A winner from the other map is already a copy, so the two maps never share an
                // entry object.
                entries.put(item.key, winner);
                // A file is deleted only when the loser had a path, that path is not also the
                // winner's, and the file is on disk, so a shared file is kept.
                if ((loser != null) && (loser.path.length() > 0) && !loser.path.equals(winner.path)
                        && new File(loser.path).exists()) {
                    losers.add(loser);
                }
            }
        }
        for (final CacheItem loser : losers) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean result) {
                    // The listener is read when each delete finishes, so a listener set or cleared
                    // meanwhile is the one told.
                    EntryDeleteListener listener = onDeleteListener;
                    if (listener != null) {
                        listener.onEntryDeleted(loser.key, loser.path, result);
                    }
                }
            }).execute(loser.path);
        }
    }

    /** Writes the entries to the file as JSON (through a temporary file, then a rename). */
    public void save(File file) throws IOException {
        byte[] data;
        try {
            // The JSON is built from a snapshot before the file lock is taken, which keeps the
            // file lock short.
            JSONArray array = new JSONArray();
            for (CacheItem item : snapshot()) {
                JSONObject entry = new JSONObject();
                entry.put("key", item.key);
                entry.put("path", item.path);
                entry.put("downloaded", item.downloaded);
                entry.put("state", item.state.name());
                entry.put("progress", item.progress);
                entry.put("modified", item.modified);
                array.put(entry);
            }
            data = new JSONObject().put("version", 1).put("entries", array).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (FILE_LOCK) {
            // Writing to a side file and then renaming it means a failed write leaves the previous
            // file in place rather than a truncated one.
            File tmp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // A failed rename removes the side file and reports the failure as an IOException.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Reads a map written by save(). A download that was running when it was saved comes back
     * QUEUED; an unknown state name comes back NONE.
     */
    public static AudioCacheMap load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1; n > 0 is enough because the buffer is never empty.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // The version field is not checked; only the entries array is read, and if it is
            // missing the whole load fails.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // key is required, so an entry without one fails the load; the other fields fall
                // back to "", false, 0 and 0.
                item.key = entry.getString("key");
                item.path = entry.optString("path", "");
                item.downloaded = entry.optBoolean("downloaded");
                item.progress = entry.optInt("progress");
                item.modified = entry.optLong("modified");
                try {
                    // A missing state reads as "", which valueOf rejects, so it also becomes NONE.
                    item.state = CacheItem.CacheState.valueOf(entry.optString("state"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                map.entries.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Copies each entry under the lock, so callers can iterate and read without holding it.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> items = new ArrayList<>();
        for (CacheItem item : entries.values()) {
            items.add(item.copy());
        }
        return items;
    }

    /** The entry for key, added if missing, stamped as changed now. Hold the lock. */
    private CacheItem change(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            entries.put(key, item);
        }
        // This stamp is what mergeFrom compares when both maps have a key.
        item.modified = System.currentTimeMillis();
        return item;
    }

    private boolean isUsedByOther(String path, String key) {
        for (CacheItem item : entries.values()) {
            if (path.equals(item.path) && !item.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
