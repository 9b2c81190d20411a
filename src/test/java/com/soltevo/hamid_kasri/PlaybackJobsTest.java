/*
 * Plays audio on both screens through their own views and options menu, with AppHost supplying the
 * services and a stub server on port 8765. Each test loops over SCREENS. launch creates a fresh
 * AppHost, opens the screen as the launcher would, waits for its rows and settles. close ends the
 * screen and services and clears the stored audio preferences, so modes never carry over to the
 * next screen or test. settle and click run pending service intents around a 50 ms looper advance,
 * so the player has prepared before assertions. The tracks played here report one minute, shown as
 * "1:00".
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.AudioStubServer;

/**
 * Playback on both screens, driven as a user would: rows, the transport
 * buttons, the seek bar and the options menu, with AppHost's player and the stub web host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // every row of the lists in view
public class PlaybackJobsTest {

    /**
     * The order must match ROWS: index s of one gives the screen, index s of the other its
     * expected row titles.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS =
            Arrays.asList(Audio571477.class, Audio571478.class);
    /** The rows each screen shows: 78's list entry expands into the two tracks of the M3U list. */
    private static final String[][] ROWS = {
            {"Tone A", "Tone E", "Chime", "Live tones"},
            {"Tone C", "Chime", "Bell", "Live tones"}};

    private AudioStubServer server;
    private AppHost host;
    /**
     * The one screen open at a time; launch replaces it and close ends it.
     */
    private ActivityController<? extends AndromoActivity> screen;

    @Before
    public void startServer() throws IOException {
        server = AudioStubServer.start(8765, null);
    }

    @After
    public void stopAll() {
        // The screen and services are closed first so nothing is still playing from the server
        // when it stops.
        close();
        server.stop();
    }

    /** The list shows the playlist; a tapped row, and play, play their track; the controls follow. */
    @Test
    public void rowsAndPlayPlayTheirTrackAndTheControlsShowIt() {
        for (int s = 0; s < SCREENS.size(); s++) {
            AndromoActivity activity = launch(SCREENS.get(s));
            RecyclerView list = activity.findViewById(R.id.recycler);
            assertEquals(ROWS[s].length, list.getAdapter().getItemCount());
            for (int i = 0; i < ROWS[s].length; i++) {
                assertEquals(ROWS[s][i], rowTitle(list, i));
            }
            // A launch plays row 0 without a tap, so its title is already shown.
            assertEquals(ROWS[s][0], text(activity, R.id.track_title)); // a launch plays the first row

            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            settle();
            assertPlaying(activity, ROWS[s][2]);
            // The player's notification opens the screen of the list it plays (78's as expanded).
            Notification shown = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
            // The notification's content intent names the screen class that opened the list.
            assertEquals(SCREENS.get(s).getName(),
                    shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals("1:00", text(activity, R.id.time_total));
            // Three simulated seconds move the elapsed time from "0:00" to "0:03".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("0:03", text(activity, R.id.time_current));

            menu(activity, R.id.stop);
            assertTrue(host.service(AudioService.class).isStopped());
            // After a stop from the menu, the play button restarts the same row 2 track.
            click(activity, R.id.play);
            assertPlaying(activity, ROWS[s][2]);
            // Opened again from the launcher while the list plays, the screen leaves its track playing.
            screen.pause().stop().destroy();
            // Built with a MAIN intent as the launcher would; the service must keep row 2 playing
            // rather than restart at row 0.
            screen = Robolectric.buildActivity(SCREENS.get(s), new Intent(Intent.ACTION_MAIN).setClass(host.app, SCREENS.get(s))).setup();
            settle();
            assertPlaying(screen.get(), ROWS[s][2]);
            close();
        }
    }

    /** Pause (the time blinks), resume, seeking with the bar, next, previous and stop from the menu. */
    @Test
    public void pauseSeekNextPreviousAndStopControlThePlayer() {
        for (int s = 0; s < SCREENS.size(); s++) {
            AndromoActivity activity = launch(SCREENS.get(s));
            AudioService service = host.service(AudioService.class);

            click(activity, R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            // Paused, the elapsed time blinks; playing, it holds still and visible.
            View time = activity.findViewById(R.id.time_current);
            // Half a second into the pause the blinking time is hidden; after resuming it must be
            // visible again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, time.getVisibility());
            click(activity, R.id.play);
            assertPlaying(activity, ROWS[s][0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, time.getVisibility());

            SeekBar bar = activity.findViewById(R.id.seekbar);
            assertTrue(bar.isEnabled());
            bar.setProgress(30000);
            // setProgress alone does not prove the screen seeks, so the listener is called with
            // fromUser true as a drag would. 30000 ms is shown as "0:30".
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(30000, service.getPosition());
            assertEquals("0:30", text(activity, R.id.time_current));

            // From row 0, next moves to 1, then to 2, and previous returns to 1.
            click(activity, R.id.next);
            assertPlaying(activity, ROWS[s][1]);
            click(activity, R.id.next);
            assertPlaying(activity, ROWS[s][2]);
            click(activity, R.id.prev);
            assertPlaying(activity, ROWS[s][1]);

            menu(activity, R.id.stop);
            assertTrue(service.isStopped());
            // After a stop the title falls back to the no-track text and the time resets to
            // "0:00".
            assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            close();
        }
    }

    /**
     * The buttons toggle shuffle and cycle repeat with a toast each, the menu sets them, and
     * the choice holds for the player, in the recreated screen and in a new one.
     */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenuSurviveARestart() {
        for (int s = 0; s < SCREENS.size(); s++) {
            AndromoActivity activity = launch(SCREENS.get(s));
            RecyclerView list = activity.findViewById(R.id.recycler);

            click(activity, R.id.indicator_shuffle);
            // Turning shuffle on keeps the playing track current, and the rows follow the
            // playlist's new order one by one.
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            Playlist playing = host.service(AudioService.class).getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
            assertEquals(ROWS[s][0], playing.getCurrentItem().title);
            for (int i = 0; i < playing.size(); i++) {
                assertEquals(playing.getItem(i).title, rowTitle(list, i));
            }
            click(activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            // From OFF (preferences are cleared by close), repeat cycles to ONE_TRACK, ALL_TRACKS
            // and back to OFF, with one toast per step.
            int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
            for (int toast : toasts) {
                click(activity, R.id.indicator_repeat);
                assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);

            menu(activity, R.id.shuffle_mode_on);
            menu(activity, R.id.repeat_mode_single);
            assertModes(activity, true);

            // Recreating the screen, as when it turns, must keep both modes.
            screen.recreate();
            settle();
            assertModes(screen.get(), true);
            // Under ONE_TRACK the finished track plays again.
            String title = text(screen.get(), R.id.track_title);
            // 61 seconds passes the end of the one-minute track; under ONE_TRACK the same title
            // must be playing again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertPlaying(screen.get(), title);

            menu(screen.get(), R.id.repeat_mode_all);
            screen.pause().stop().destroy();
            screen = null;
            // The host is shut down directly rather than through close, which would clear the
            // stored modes the next launch must read back as shuffle on and repeat all.
            host.shutdown();
            assertModes(launch(SCREENS.get(s)), false);
            close();
        }
    }

    /** Go to current track, from the menu, brings the playing row into view; with none, a toast says so. */
    @Test
    @Config(qualifiers = "h400dp") // the first rows in view only
    public void goToCurrentTrackScrollsToThePlayingRow() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity activity = launch(type);
            // Three nexts from row 0 reach row 3, the last, which is out of view at this height.
            for (int i = 0; i < 3; i++) {
                click(activity, R.id.next);
            }
            RecyclerView list = activity.findViewById(R.id.recycler);
            LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
            list.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(rows.findLastVisibleItemPosition() < 3);
            ShadowToast.reset();
            menu(activity, R.id.goto_current_track);
            // Going to the current track scrolls until row 3 is the last visible row, with no
            // toast.
            assertEquals(3, rows.findLastVisibleItemPosition());
            assertNull(ShadowToast.getTextOfLatestToast());

            menu(activity, R.id.stop);
            // After a stop there is no current track, so the menu item shows a toast instead of
            // scrolling.
            menu(activity, R.id.goto_current_track);
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            close();
        }
    }

    /** Starts the screen as the launcher does and waits for its list and the first track. */
    private AndromoActivity launch(Class<? extends AndromoActivity> type) {
        host = new AppHost();
        screen = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).setClass(host.app, type)).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Waits for the adapter and laid-out rows, then settles so the first track has begun
        // playing.
        host.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        settle();
        return screen.get();
    }

    /** Ends the screen and the services; the modes are stored for both screens, so they go too. */
    private void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        if (host != null) {
            host.shutdown();
            // Both screens store their modes in this one preferences file; commit writes
            // synchronously, so the next launch starts from defaults.
            host.app.getSharedPreferences("com.soltevo.hamid_kasri.AudioActivity", 0).edit().clear().commit();
            host = null;
        }
    }

    /** Runs the started service intents and lets the player prepare. */
    private void settle() {
        host.run();
        // 50 ms covers the player's preparation; host.run is called again afterwards because work
        // done while idling can start further service intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.run();
    }

    private void click(AndromoActivity activity, int id) {
        // performClick returns true only when a click listener handled it, so an unwired button
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    /** The options menu as the screen builds it, and a tap on one of its items. */
    private Menu menu(AndromoActivity activity, int id) {
        // A fresh menu is built each time so its checks reflect onPrepareOptionsMenu at this
        // moment; an id of 0 only builds it without selecting anything.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        if (id != 0) {
            activity.onOptionsItemSelected(menu.findItem(id));
            settle();
        }
        return menu;
    }

    /** Shuffle on and repeat, in the menu's checks and in the playlist the service plays. */
    private void assertModes(AndromoActivity activity, boolean single) {
        Menu menu = menu(activity, 0);
        // single picks which repeat entry must be checked: ONE_TRACK's when true, ALL_TRACKS' when
        // false.
        int repeatId = single ? R.id.repeat_mode_single : R.id.repeat_mode_all;
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(repeatId).isChecked());
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
    }

    private void assertPlaying(AndromoActivity activity, String title) {
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(title, text(activity, R.id.track_title));
        // While playing, the pause button shows and play is gone; when paused it is the other way
        // round.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private static String rowTitle(RecyclerView list, int position) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.row_title);
    }

    private static String text(AndromoActivity activity, int id) {
        // Searched from the decor view so views outside the content layout are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
