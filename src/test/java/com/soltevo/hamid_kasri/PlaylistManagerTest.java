/*
 * Runs three playlist manager services through the same intents under Robolectric and checks the
 * local broadcasts and the stored status after each one. The generic run helper takes the service
 * class and method references for handling an intent, setting the playlist and reading the status,
 * so each test only adds those, its two name prefixes and a size check. Intents go straight to the
 * handler on the test thread. Broadcasts come in on the main looper, so they are recorded there
 * and compared only after that looper is idled.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/** Each manager's EXPAND, SAVE, LOAD and CANCEL on the strings its screen uses. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Context for the receiver, the private files written and read, and each status read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Expands a parent playlist from the Audio571477 arrays, saves it, loads it back fresh, loads a
     * file that is not a saved playlist, then loads again after a CANCEL: the broadcasts (with their
     * STATUS and PLAYLIST_ID extras) and the stored status after each step.
     */
    private <T extends IntentService> void run(Class<T> managerClass, BiConsumer<T, Intent> handle,
            Consumer<Playlist> setPlaylist, Function<ContextWrapper, PlaylistManagerStatus> status,
            String prefix, String extraPrefix) throws IOException {
        // Filled in delivery order. Each entry is the action's last part, then the STATUS and
        // PLAYLIST_ID extras when they are present.
        final List<String> events = new ArrayList<>();
        List<PlaylistManagerStatus> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five actions under the given prefix are recorded. Any other broadcast is
        // ignored and cannot upset the expected list.
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // An intent that carries categories matches only if all of them are in the filter, so
        // DEFAULT is listed here too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(extraPrefix + "extra.STATUS");
                String id = intent.getStringExtra(extraPrefix + "extra.PLAYLIST_ID");
                // The extra 10 characters are "broadcast.". For example, prefix +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "ERROR_LOADING" and no id is
                // recorded as "PLAYLIST_NOT_LOADED ERROR_LOADING".
                events.add(intent.getAction().substring(prefix.length() + 10) + (state != null ? " " + state : "")
                        + (id != null ? " " + id : ""));
            }
        }, filter);
        // Only onCreate runs here. Intents are then handed to the handler directly, so each one
        // finishes before its status is read.
        T manager = Robolectric.buildService(managerClass).create().get();
        // The parent's id "P" is the one expected in the EXPANDED and LOADED broadcasts.
        setPlaylist.accept(new Playlist.PlaylistBuilder("P", "Parent").build());

        // EXPAND carries four array resource ids: files, titles, descriptions and types.
        Intent expand = new Intent(prefix + "action.EXPAND");
        expand.putExtra(extraPrefix + "extra.FILES_RES_ID", R.array.Audio571477_track_files);
        expand.putExtra(extraPrefix + "extra.TITLES_RES_ID", R.array.Audio571477_track_titles);
        expand.putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", R.array.Audio571477_track_descriptions);
        expand.putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", R.array.Audio571477_track_types);
        // SAVE and LOAD use the same name, so LOAD reads back what SAVE just wrote.
        Intent save = new Intent(prefix + "action.SAVE").putExtra(extraPrefix + "extra.FILENAME", "list.json");
        Intent load = new Intent(prefix + "action.LOAD").putExtra(extraPrefix + "extra.FILENAME", "list.json");
        // A private file holding plain text, so loading it has to fail with ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Intent loadBad = new Intent(prefix + "action.LOAD").putExtra(extraPrefix + "extra.FILENAME", "bad.json");
        // One status read per intent gives the first four of the five expected statuses.
        for (Intent intent : new Intent[]{expand, save, load, loadBad}) {
            handle.accept(manager, intent);
            statuses.add(status.apply(app));
        }
        // CANCEL goes through onStartCommand, not the handler. The good LOAD after it must then
        // report CANCELLED_LOADING instead of loading.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle.accept(manager, load);
        statuses.add(status.apply(app));
        // Without this idle no broadcast has been delivered yet, and events would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED P", "PLAYLIST_SAVED", "PLAYLIST_LOADED P",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR CANCELLED_LOADING"), events);
        // After a successful LOAD the stored status is FRESH, not SAVED or EXPANDED.
        assertEquals(Arrays.asList(PlaylistManagerStatus.EXPANDED, PlaylistManagerStatus.SAVED,
                PlaylistManagerStatus.FRESH, PlaylistManagerStatus.ERROR_LOADING,
                PlaylistManagerStatus.CANCELLED_LOADING), statuses);
    }

    @Test
    public void audio571477Manager() throws IOException {
        run(Audio571477_PlaylistManager.class, Audio571477_PlaylistManager::onHandleIntent,
                Audio571477_PlaylistManager::setCurrentPlaylist, Audio571477_PlaylistManager::getStatus,
                "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.", "com.soltevo.hamid_kasri.PlaylistManager.");
        // Four tracks remain after the failed and cancelled loads, as many as the Audio571477
        // arrays give.
        assertEquals(4, Audio571477_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void audio571478Manager() throws IOException {
        // This manager names its setter setPlaylist and its status reader readStatus.
        run(Audio571478_PlaylistManager.class, Audio571478_PlaylistManager::onHandleIntent,
                Audio571478_PlaylistManager::setPlaylist, Audio571478_PlaylistManager::readStatus,
                "com.soltevo.hamid_kasri.Audio571478.PlaylistManager.", "com.soltevo.hamid_kasri.PlaylistManager.");
        assertEquals(4, Audio571478_PlaylistManager.getPlaylist().size());
    }

    @Test
    public void audio571464Manager() throws IOException {
        // This manager's actions and extras sit under com.example instead of com.soltevo.
        run(Audio571464_PlaylistManager.class, Audio571464_PlaylistManager::onHandleIntent,
                Audio571464_PlaylistManager::setCurrentPlaylist, Audio571464_PlaylistManager::readStatus,
                "com.example.hamid_kasri.Audio571464.PlaylistManager.", "com.example.hamid_kasri.PlaylistManager.");
        assertEquals(4, Audio571464_PlaylistManager.getCurrentPlaylist().size());
    }
}
