/*
 * Tests AudioCacheMap directly, without the service: which entry mergeFrom keeps from two maps,
 * how generatePath avoids names taken by entries and files, and which setters notify the status
 * listener. The constructor's listener gets (key, file, deleted) for a file a merge removes, and
 * statusListener gets (key, state).
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The map's rules: merge winner, unique generated paths, state changes reported. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Shared by both kinds of listener; each test fills it from only one of them.
     */
    private final List<String> reported = new ArrayList<>();

    @Test
    public void mergeKeepsTheDownloadedElseTheNewerEntryAndDeletesTheLosersFile() throws Exception {
        // The delete listener sits on loaded, the map that mergeFrom writes into.
        AudioCacheMap loaded = new AudioCacheMap((key, file, deleted) -> reported.add(key + " " + file + " " + deleted));
        AudioCacheMap current = new AudioCacheMap(null);
        File kept = file("kept.mp3");
        File dropped = file("dropped.mp3");
        loaded.setPath("k1", kept.getPath());
        loaded.setAvailable("k1", true);
        loaded.setState("k2", CacheItem.CacheState.QUEUED);
        // The 2 ms pause makes current's entries strictly newer, so the newer-wins rule is what
        // decides k2.
        Thread.sleep(2);
        current.setPath("k1", dropped.getPath()); // newer, but not downloaded: loses
        current.setState("k2", CacheItem.CacheState.ERROR); // newer: wins
        current.setProgress("k3", 7); // only here: copied

        loaded.mergeFrom(current);

        assertEquals(kept.getPath(), loaded.getPath("k1"));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getState("k2"));
        assertEquals(7, loaded.getItem("k3").progress);
        // The report does not arrive at once, so the loop idles the main looper until it does or 5
        // s pass.
        for (long end = System.currentTimeMillis() + 5000; reported.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // deleted is true: the losing path's file was removed, while the kept one survives as
        // checked below.
        assertEquals("k1 " + dropped.getPath() + " true", reported.get(0));
        assertTrue(kept.exists() && !dropped.exists());
    }

    @Test
    public void generatedPathsAreUnique() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Spaces become underscores and the query is dropped, so "my song.mp3?x=1" gives
        // my_song.mp3 in the map's directory.
        String first = map.generatePath("http://host/a/my song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "my_song.mp3").getAbsolutePath(), first);
        map.setPath("http://host/a/my song.mp3?x=1", first);
        assertEquals(first, map.generatePath("http://host/a/my song.mp3?x=1")); // its own path is free
        // Another key that wants the same name gets the suffix _1 before the extension.
        String second = map.generatePath("http://other/my song.mp3"); // taken by another entry
        assertTrue(second.endsWith("my_song_1.mp3"));
        file("my_song_1.mp3"); // taken by a file
        // my_song_1.mp3 now exists on disk, so the next free name is _2: entries and files both
        // count as taken.
        assertTrue(map.generatePath("http://other/my song.mp3").endsWith("my_song_2.mp3"));
        // A URL without a file name falls back to the name audio.
        assertTrue(map.generatePath("http://host/").endsWith("/audio"));
    }

    @Test
    public void stateChangesAreReported() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, state) -> reported.add(key + " " + state);
        map.setState("k", CacheItem.CacheState.QUEUED);
        map.setState("k", CacheItem.CacheState.QUEUED);
        map.setPath("k", "/x");
        map.setAvailable("k", true);
        map.setAvailable("k", true);
        map.setProgress("k", 5);
        map.setProgress("k", 5);
        // Four reports: the first QUEUED, then the path, availability and progress changes;
        // repeated values add nothing. Each report carries the entry's current state, so the last
        // one, from setProgress, still says QUEUED.
        assertEquals(4, reported.size());
        assertEquals("k QUEUED", reported.get(3));
    }

    private File file(String name) throws Exception {
        // A throwaway map is made only for its directory, which the test's other maps share.
        File file = new File(new AudioCacheMap(null).getDirectory(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }
}
