/*
 * Checks, on screens built by Robolectric, two behaviours. The action bar's Up arrow must show
 * only where a parent screen exists, and pressing it must start that parent. The list adapter must
 * offer the right row-menu groups for each row kind, cache state and player state. A fresh AppHost
 * comes before each test, and open() records every screen so stopHost can tear them down before
 * the host. Menus are compared as ordered lists of group ids.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The screens' base (Up to a parent screen) and the list's row menu (groups 11 to 19). */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    private AppHost host;
    /**
     * Every controller opened by open(), in opening order; a screen built any other way would not
     * be paused, stopped and destroyed before the host shuts down.
     */
    private final List<ActivityController<? extends AndromoActivity>> screens = new ArrayList<>();

    /** The screens (and the player) bind the real player and cache services, as on a device. */
    @Before
    public void startHost() {
        host = new AppHost();
    }

    /** The screens go before the host, so their receivers leave the shared broadcast manager. */
    @After
    public void stopHost() {
        for (ActivityController<? extends AndromoActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.shutdown();
        // Puts null under the shared cache file name after every test, since the row-menu test
        // registers its own AudioCacheMap there.
        AudioCacheService.registerCacheMap(AudioListAdapter.SHARED_CACHE_FILE, null);
    }

    @Test
    public void upShowsAndLeadsToTheParentScreenOnlyWhereOneExists() {
        Audio571477 top = open(Audio571477.class);
        Audio571478 child = open(Audio571478.class);

        assertFalse(showsUp(top));
        assertTrue(showsUp(child));

        // android.R.id.home is the id the Up arrow sends; true means the screen handled it, and
        // the started intent must name the parent while the child finishes.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio571477.class.getName(), up.getComponent().getClassName());
        assertTrue(child.isFinishing());
    }

    @Test
    public void longPressOnARowOffersTheEntriesThatApplyToIt() {
        Audio571477 screen = open(Audio571477.class);
        // Runs the work posted on the paused main looper so the list has laid out its rows;
        // without it position 2 may have no view holder yet.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        // Row 2 is the remote file: the screen's own entries, then download (and play) and play.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        assertTrue(groups(menu).contains(4));
        assertTrue(groups(menu).containsAll(list(11, 12, 14)));

        // The rule per kind of row, cache state and player state, on the screen's playlist data.
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // Built from the same four resource arrays the screen uses, so positions 0 to 3 match its
        // rows; after setPlaylist the adapter reads this object, whose current index and player
        // state the test changes below.
        Playlist playlist = new Playlist.PlaylistBuilder(screen).fromResources(screen,
                R.array.Audio571477_track_files, R.array.Audio571477_track_titles,
                R.array.Audio571477_track_descriptions, R.array.Audio571477_track_types).build();
        adapter.setPlaylist(playlist);
        assertEquals(list(14), actions(adapter, 0));     // asset
        assertEquals(list(11, 12, 14), actions(adapter, 2));  // remote file
        assertEquals(list(14), actions(adapter, 3));     // live stream

        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap(AudioListAdapter.SHARED_CACHE_FILE, cache);
        String remote = playlist.getUri(2);
        // Trace for row 2: a QUEUED download gives 13 in place of 11 and 12; DOWNLOADED and
        // available gives 14 and 19; a saved progress of 5000 then adds 18 between them.
        cache.setState(remote, CacheItem.CacheState.QUEUED);
        assertEquals(list(13, 14), actions(adapter, 2));
        cache.setState(remote, CacheItem.CacheState.DOWNLOADED);
        cache.setAvailable(remote, true);
        assertEquals(list(14, 19), actions(adapter, 2));
        cache.setProgress(remote, 5000);
        assertEquals(list(14, 18, 19), actions(adapter, 2));

        // With row 0 current and playing, its 14 gives way to 16, 17 and 18, while row 1, not
        // current, keeps only 14; Paused shows 15 in place of 16, and Preparing gives 14 and 17.
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.AudioState.Playing;
        assertEquals(list(16, 17, 18), actions(adapter, 0));
        assertEquals(list(14), actions(adapter, 1));
        playlist.playerState = AudioService.AudioState.Paused;
        assertEquals(list(15, 17, 18), actions(adapter, 0));
        playlist.playerState = AudioService.AudioState.Preparing;
        assertEquals(list(14, 17), actions(adapter, 0));
    }

    private <T extends AndromoActivity> T open(Class<T> type) {
        // setup() takes the screen through create, start, post-create, resume and visible, so its
        // action bar and list exist when the test reads them.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen.get();
    }

    private static boolean showsUp(AndromoActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * A menu on the application context filled by the adapter alone, so only the adapter's groups
     * for that position appear, without the screen's own group 4.
     */
    private static List<Integer> actions(AudioListAdapter adapter, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(RuntimeEnvironment.getApplication());
        adapter.addItemActions(menu, position);
        return groups(menu);
    }

    /**
     * One id per item in menu order, duplicates kept, so comparing with list() checks order and
     * count, not just membership.
     */
    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static List<Integer> list(Integer... values) {
        List<Integer> result = new ArrayList<>();
        for (Integer v : values) {
            result.add(v);
        }
        return result;
    }
}
