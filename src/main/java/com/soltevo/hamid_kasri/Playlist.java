/*
 * Holds a screen's track list, its selection and its play modes, together with the two helpers
 * that create it. PlaylistBuilder reads resource arrays, fetches any M3U entry over HTTP and
 * copies the collected items into a new Playlist; PlaylistLoader turns a Playlist into JSON in the
 * app's files and back. Both helpers keep a volatile LoaderState that a worker thread advances and
 * the main thread can set to CANCELLED, and their loops check it so cancelled work stops early.
 * Navigation only moves currentIndex, while shuffle reorders the item list itself, which every
 * playlist sharing that list sees.
 */
package com.soltevo.hamid_kasri;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of one screen with the current track and the repeat and shuffle modes.
 * {@link PlaylistBuilder} makes one from the resource arrays (expanding M3U lists over HTTP),
 * {@link PlaylistLoader} saves it to and loads it from a JSON file in the app's private files.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why the player moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum TrackAdvanceReason { MANUAL, COMPLETED }

    /** The asset folder of a built playlist: the tones are in src/main/assets/audio/. */
    public static final String DEFAULT_FOLDER = "audio";

    public String id;
    public String activityClassName;
    public String name;
    public String artist;
    public String imageUrl;
    public String album;
    public String description;
    public String folder;
    public ExpandMode expandMode;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Saved and loaded with the playlist; a new playlist starts Stopped.
     */
    public AudioService.AudioState playerState = AudioService.AudioState.Stopped;

    /** Reordered only by {@link #shuffle()}, which holds the lock the save snapshot takes. */
    private final List<AudioItem> items;
    /**
     * Starts at -1 (nothing selected); setCurrentIndex, advance, previous and shuffle store only
     * indices inside the list.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // The list is kept, not copied, so playlists made on the same list share its order;
        // isSameSource relies on this.
        this.items = items;
    }

    /** True when any of the track types is one that the builder expands (an M3U list). */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesArrayId);
        // Only positions that have both a type and a file are checked; e.g. 3 types and 2 files
        // check the first two.
        int count = Math.min(types.length, r.getStringArray(filesArrayId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromString(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** No debug build of the app is made. */
    public static boolean isDebug() {
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at {@code i}, or null when {@code i} is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a URI appears twice.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Selects track {@code i}; an index out of range is ignored. */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    /** The same playlist in any version (loaded, expanded or built again): the same id. */
    public boolean matchesPlaylist(Playlist other) {
        // A null id matches nothing, not even this playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance, e.g. the one the service was handed. */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /** Shares this playlist's item list, so a shuffle of one has reordered the other too. */
    public boolean isSameSource(Playlist other) {
        // Compares the list objects, not their contents.
        return other != null && other.items == items;
    }

    /** Reorders the items at random; the current item stays current at its new position. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item is found again by identity after shuffling; with nothing selected,
        // currentIndex stays -1.
        Collections.shuffle(items);
        for (int i = 0; current != null && i < items.size(); i++) {
            if (items.get(i) == current) {
                currentIndex = i;
                break;
            }
        }
    }

    /**
     * Moves to the next track. A finished track is played again under ONE_TRACK; past the last
     * track it wraps to the first under ALL_TRACKS and otherwise stays. False when it stays.
     */
    public boolean advance(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a completed track keeps its index and returns true so it plays again; a
        // MANUAL advance still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != TrackAdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 (nothing selected) this starts at the first track.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // E.g. with 3 tracks at index 2, OFF or ONE_TRACK returns false and keeps 2, while
            // ALL_TRACKS moves to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before; from the first it wraps to the last under ALL_TRACKS only. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 this gives -2, so with nothing selected only ALL_TRACKS moves, to the last
        // track.
        int prev = currentIndex - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            prev = items.size() - 1;
        }
        currentIndex = prev;
        return true;
    }

    /**
     * Collects the tracks and fields of a new playlist. {@link #addTracks} may run on a worker
     * thread while {@link #cancel()} is called from the main thread.
     */
    public static class PlaylistBuilder {
        /**
         * Used for both the connect and the read time-out of an M3U fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String activityClassName;
        public String name;
        public String artist;
        public String imageUrl;
        public String album;
        public String description;
        public String folder = DEFAULT_FOLDER;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Filled by addTracks; build copies it, so later additions don't reach a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel made on the main thread is seen by the worker's loops at their
         * next check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A builder for the screen {@code context}. */
        public PlaylistBuilder(Context context) {
            // Records the runtime class of context, which is saved with the playlist as
            // activityClassName.
            activityClassName = context.getClass().getName();
        }

        /** A builder that expands the playlist {@code id} in a manager service. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = context.getResources();
            // Arrays are matched by position, and files sets the count; missing titles and
            // descriptions become null.
            return addTracks(r.getStringArray(filesId), r.getStringArray(titlesId),
                    r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        /**
         * Adds one item per file; an M3U entry is fetched and adds one item per entry of the list.
         * Stops at the next entry once cancelled; a failed fetch makes {@link #build()} return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled or failed builder keeps its state, and a cancelled one adds nothing.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(trackTypes[i]);
                    String title = i < titles.length ? titles[i] : null;
                    String itemDescription = i < descriptions.length ? descriptions[i] : null;
                    // An expandable entry is a list URL, replaced by the entries it lists rather
                    // than added itself.
                    if (type.isExpandable()) {
                        addM3uTracks(files[i], itemDescription);
                    } else {
                        items.add(new AudioItem(files[i], type, title, itemDescription, null, null, null));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Entries are resolved against the list's URL and titled by their #EXTINF line, else by file name. */
        private void addM3uTracks(String listUri, String itemDescription) throws IOException {
            URL listUrl = new URL(listUri);
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 is treated as a failed fetch and fails the whole
                // build.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + listUri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                // The cancel check comes before each line, so a cancel stops reading partway
                // through a list.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:180,Artist - Song" gives the title "Artist - Song"; an #EXTINF
                        // line with no comma clears the title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        URL entry = new URL(listUrl, line);
                        if (title == null || title.length() == 0) {
                            String path = entry.getPath();
                            // With no #EXTINF title the file name is used, e.g. song.mp3; a path
                            // ending in / gives an empty title.
                            title = path.substring(path.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(entry.toString(), AudioItem.Type.REMOTE, title, itemDescription, null, null, null));
                        // An #EXTINF title applies to the next entry only.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, shuffled under SHUFFLE, or null when adding the tracks failed or was cancelled. */
        public Playlist build() {
            // Moves PENDING to RUNNING but keeps CANCELLED, FAILED and DONE, so a cancelled,
            // failed or already built builder returns null.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            if (state != PlaylistLoader.LoaderState.RUNNING) {
                return null;
            }
            // The copy separates the playlist from the builder's list.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.activityClassName = activityClassName;
            playlist.name = name;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.description = description;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffled while currentIndex is still -1, so no item is held in place.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            moveTo(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        public synchronized void cancel() {
            // Synchronized with moveTo, so a transition made on the worker thread can't overwrite
            // this cancel between its check and its write.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** A cancelled or failed builder keeps that state. */
        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            // DONE can't change either, which is why a second build returns null.
            if (state == PlaylistLoader.LoaderState.PENDING || state == PlaylistLoader.LoaderState.RUNNING) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. Runs on a
     * manager's worker thread; the manager sets {@link #state} to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Set to CANCELLED directly from the main thread; volatile so the worker's loops see it at
         * their next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader to read a playlist with {@link #load}. */
        public PlaylistLoader() {
        }

        /** A loader to write {@code playlist} with {@link #save}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void moveTo(LoaderState next) {
            // Only CANCELLED is kept; unlike the builder's states, FAILED and DONE are replaced by
            // the next transition.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the playlist saved as {@code fileName}. A missing file throws
         * FileNotFoundException; a file that is not a saved playlist leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // If opening or reading throws, the exception leaves before any other transition, so
            // the state stays RUNNING.
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check before each 8 KB read stops a long read early.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load parses nothing and leaves playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // uri and type are required, and an unknown type name throws
                    // IllegalArgumentException, caught below as a failure; fields saved as null
                    // are absent from the file, so optString's fallback gives null again.
                    items.add(new AudioItem(item.getString("uri"), AudioItem.Type.valueOf(item.getString("type")),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("album", null), item.optString("artist", null),
                            item.optString("year", null)));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                loaded.name = json.optString("name", null);
                loaded.artist = json.optString("artist", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.album = json.optString("album", null);
                loaded.description = json.optString("description", null);
                loaded.folder = json.optString("folder", null);
                // The modes and the player state are required; a missing key or an unknown name
                // fails the whole load.
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playerState = AudioService.AudioState.valueOf(json.getString("playerState"));
                // Goes through setCurrentIndex, so an index outside the loaded items leaves -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // This is the time written by save, not the file's modification time.
                timestamp = json.getLong("timestamp");
                // If a cancel came during the item loop, playlist is still set, but the state
                // stays CANCELLED because moveTo keeps it.
                playlist = loaded;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist that {@link #load} read, or the one given to be saved. */
        public Playlist getPlaylist(Context context) {
            // On a loader made for loading, this is null until a load finishes parsing; context is
            // not used.
            return playlist;
        }

        /**
         * Writes the playlist as {@code fileName}, through a temporary file so a reader never sees
         * half a file. It finishes even when cancelled, so the file is never left half written.
         */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            String text;
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                // The screen keeps changing its playlist on the main thread: take the items and
                // the index together.
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        // JSONObject.put with a null value stores no key, so null fields are
                        // simply left out of the file.
                        array.put(new JSONObject()
                                .put("uri", item.uri)
                                .put("type", item.type.name())
                                .put("title", item.title)
                                .put("description", item.description)
                                .put("album", item.album)
                                .put("artist", item.artist)
                                .put("year", item.year));
                    }
                    json.put("currentIndex", playlist.currentIndex);
                }
                // Stamped when the snapshot is taken, and read back by load into timestamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("activityClassName", playlist.activityClassName)
                        .put("name", playlist.name)
                        .put("artist", playlist.artist)
                        .put("imageUrl", playlist.imageUrl)
                        .put("album", playlist.album)
                        .put("description", playlist.description)
                        .put("folder", playlist.folder)
                        .put("expandMode", playlist.expandMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("playerState", playlist.playerState.name())
                        .put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // The JSON error is wrapped so callers see only IOException, after the state has
                // been set to FAILED.
                throw new IOException(e);
            }
            String tempName = fileName + ".tmp";
            // MODE_PRIVATE replaces any temporary file left by an earlier attempt.
            OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // getFileStreamPath points into the same private directory that openFileOutput and
            // openFileInput use.
            File target = context.getFileStreamPath(fileName);
            if (!context.getFileStreamPath(tempName).renameTo(target)) {
                moveTo(LoaderState.FAILED);
                throw new IOException("cannot rename " + tempName + " to " + fileName);
            }
            // A cancel during save leaves the state CANCELLED, even though the file has been
            // written.
            moveTo(LoaderState.DONE);
        }
    }
}
