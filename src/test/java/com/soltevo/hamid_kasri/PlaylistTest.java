/*
 * Tests Playlist, its builder and loader, and AudioItem under Robolectric. The cases cover
 * building from array resources and a JSON save and load round trip. They check failure on a
 * missing or truncated file and index movement under each repeat mode. They also cover shuffling,
 * expanding an m3u entry fetched from a stub server, and parceling an item. Most tests start from
 * audio571477(), which builds the four-entry list from two assets, a remote track and a live
 * stream, the way its screen does.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.soltevo.hamid_kasri.AudioItem.Type;
import com.soltevo.hamid_kasri.Playlist.RepeatMode;
import com.soltevo.hamid_kasri.Playlist.ShuffleMode;
import com.soltevo.hamid_kasri.Playlist.TrackAdvanceReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.AudioStubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Context used for resources and for the private files saved, loaded and corrupted below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every field is non-null and the type is REMOTE. A field lost by save/load or by the parcel
     * would break the equality checks.
     */
    private static final AudioItem FULL = new AudioItem("http://localhost:8765/audio/bell.mp3", Type.REMOTE,
            "Bell", "A bell", "Sounds", "Nobody", "2001");

    /** Audio571477's playlist, as its onCreate builds it. */
    private Playlist audio571477() {
        // The builder takes its defaults from the context. The test later finds folder is "audio"
        // and the current index is -1.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio571477/playlist_1011241_865048_571477";
        // fromResources returns the same builder, which lets the shuffle test chain it straight
        // into build().
        assertSame(builder, builder.fromResources(context, R.array.Audio571477_track_files,
                R.array.Audio571477_track_titles, R.array.Audio571477_track_descriptions,
                R.array.Audio571477_track_types));
        return builder.build();
    }

    /**
     * Copies items 0 to size-1 in order, so whole orderings can be compared with List.equals.
     */
    private static List<AudioItem> items(Playlist playlist) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            items.add(playlist.getItem(i));
        }
        return items;
    }

    @Test
    public void buildsFromResources() {
        Playlist playlist = audio571477();
        assertEquals(4, playlist.size());
        // The arrays give only file, title, description and type, so album, artist and year stay
        // null.
        assertEquals(new AudioItem("tone_a.mp3", Type.ASSET, "Tone A", "A 440 Hz tone", null, null, null),
                playlist.getItem(0));
        assertEquals(Type.ASSET, playlist.getItem(1).type);
        assertEquals(Type.REMOTE, playlist.getItem(2).type);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // An index past the end gives null instead of throwing.
        assertNull(playlist.getItem(4));
        assertEquals("audio", playlist.folder);
        // -1 means no track is current yet after a build.
        assertEquals(-1, playlist.getCurrentIndex());
        // The Audio571477 arrays need no expansion, while the Audio571478 arrays do.
        assertFalse(Playlist.isExpandable(context, R.array.Audio571477_track_types, R.array.Audio571477_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio571478_track_types, R.array.Audio571478_track_files));
    }

    @Test
    public void saveThenLoadKeepsEveryField() throws Exception {
        // Two items, one from resources and FULL. Every field is then set away from its default,
        // so a field the file drops shows up as a mismatch.
        Playlist saved = new Playlist(new ArrayList<AudioItem>(Arrays.asList(audio571477().getItem(0), FULL)));
        saved.id = "id";
        saved.activityClassName = "activity";
        saved.name = "name";
        saved.artist = "artist";
        saved.imageUrl = "http://localhost:8765/image.png";
        saved.album = "album";
        saved.description = "description";
        saved.folder = "audio";
        saved.expandMode = Playlist.ExpandMode.AUTOMATIC;
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.shuffleMode = ShuffleMode.SHUFFLE;
        saved.playerState = AudioService.AudioState.Paused;
        saved.setCurrentIndex(1);
        // Taken before the save so the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "test_playlist.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        // The loaded timestamp equals the saved one, so it is read from the file and not taken at
        // load time.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(Arrays.asList(saved.getItem(0), FULL), Arrays.asList(loaded.getItem(0), loaded.getItem(1)));
        assertEquals(2, loaded.size());
        assertEquals(Arrays.asList("id", "activity", "name", "artist", "http://localhost:8765/image.png", "album",
                "description", "audio", Playlist.ExpandMode.AUTOMATIC, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE,
                AudioService.AudioState.Paused, 1),
                Arrays.asList(loaded.id, loaded.activityClassName, loaded.name, loaded.artist, loaded.imageUrl,
                        loaded.album, loaded.description, loaded.folder, loaded.expandMode, loaded.repeatMode,
                        loaded.shuffleMode, loaded.playerState, loaded.getCurrentIndex()));
        // The loaded copy passes matchesPlaylist against the original, while sameAs tells the two
        // apart.
        assertTrue(loaded.matchesPlaylist(saved));
        assertFalse(loaded.sameAs(saved));
    }

    @Test
    public void missingFileThrowsAndCorruptFileFails() throws Exception {
        // A missing file throws FileNotFoundException out of load. A file that exists but does not
        // parse sets isFailed instead.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE);
        // Truncated JSON: an object with an unclosed items array.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "corrupt.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = audio571477();
        // With four items, last is 3.
        int last = playlist.size() - 1;

        // OFF: advance at the last index and previous at index 0 both return false and leave the
        // index unchanged.
        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(last);
        assertFalse(playlist.advance(TrackAdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(TrackAdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK: COMPLETED replays index 1, while MANUAL moves 1 to 2. At the end MANUAL does
        // not wrap, and previous from 0 still fails.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(TrackAdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(TrackAdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(last);
        assertFalse(playlist.advance(TrackAdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        // ALL_TRACKS wraps both ways: previous from 0 gives 3, and advance from 3 gives 0.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.advance(TrackAdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist playlist = audio571477();
        AudioItem first = playlist.getItem(0);
        AudioItem current = playlist.getItem(2);
        playlist.setCurrentIndex(2);
        boolean reordered = false;
        // Shuffling is random, so the order check only needs one of the 50 shuffles to move the
        // first item. Keeping the current item current is checked every time.
        for (int i = 0; i < 50; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            reordered |= playlist.getItem(0) != first;
        }
        assertTrue(reordered);
        // Shuffling reorders only and neither adds nor drops items.
        assertEquals(4, playlist.size());

        // A list built under SHUFFLE comes out reordered, holding the same items.
        List<AudioItem> inOrder = items(audio571477());
        boolean builtReordered = false;
        for (int i = 0; i < 50; i++) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.shuffleMode = ShuffleMode.SHUFFLE;
            List<AudioItem> built = items(builder.fromResources(context, R.array.Audio571477_track_files,
                    R.array.Audio571477_track_titles, R.array.Audio571477_track_descriptions,
                    R.array.Audio571477_track_types).build());
            // Set equality rests on AudioItem's equals and hashCode. Each build must hold exactly
            // the in-order items.
            assertEquals(new HashSet<>(inOrder), new HashSet<>(built));
            builtReordered |= !built.equals(inOrder);
        }
        assertTrue(builtReordered);
    }

    @Test
    public void m3uEntryExpandsIntoItsTracksUnlessCancelled() throws Exception {
        // Track and list addresses come from server.url, not a fixed port.
        AudioStubServer server = AudioStubServer.start(0, null);
        try {
            String[] files = {"tone_c.mp3", server.url("/lists/favourites.m3u")};
            String[] titles = {"Tone C", "Favourites"};
            String[] descriptions = {"A tone", "From the web"};
            String[] types = {"asset", "m3u"};
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
            // A builder made with id and name is pending before any tracks are added.
            assertTrue(builder.isPending());
            // The m3u entry is replaced by the two tracks of its list, so two entries become three
            // items. The chime keeps the m3u entry's description "From the web" and gets its own
            // title from the list.
            Playlist playlist = builder.addTracks(files, titles, descriptions, types).build();
            assertEquals(3, playlist.size());
            assertEquals(new AudioItem(server.url("/audio/chime.mp3"), Type.REMOTE, "Chime", "From the web", null, null, null),
                    playlist.getItem(1));
            assertEquals(server.url("/audio/bell.mp3"), playlist.getUri(2));
            assertEquals("Bell", playlist.getItem(2).title);

            // A builder cancelled before addTracks builds null and reports isCancelled.
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
            cancelled.cancel();
            assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
            assertTrue(cancelled.isCancelled());

            // An m3u entry whose list does not expand also makes build return null.
            files[1] = server.url("/lists/missing.m3u");
            assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(files, titles, descriptions, types).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(FULL, 0);
        // Reading starts at the position left by writing, so the position is reset to 0 before
        // reading back.
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals(FULL, read);
        // The type takes part in equality: the same fields with LIVE instead of REMOTE are
        // unequal.
        assertNotEquals(FULL, new AudioItem(FULL.uri, Type.LIVE, FULL.title, FULL.description, FULL.album,
                FULL.artist, FULL.year));
    }
}
