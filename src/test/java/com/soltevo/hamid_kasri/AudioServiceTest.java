/*
 * Exercises AudioService directly under Robolectric, with no screen involved. Each test gives the
 * service a playlist built from resource arrays and drives it with intents passed straight to
 * onStartCommand. It then advances the main looper's simulated clock and checks the service's
 * getters and the ordered list of local broadcasts a receiver records. The shadow player makes
 * every track last 1000 ms and prepare in 10 ms, so a 20 ms idle lets preparation finish and an
 * 1100 ms idle lets a track complete.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Used both as the built playlist's id and as the id sent with the loading test's play intent,
     * so the loaded playlist can be matched to the request.
     */
    private static final String ID = "Audio571477/playlist_test";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast in arrival order: the state name, "text " plus the now-playing text,
     * or "track " plus the index. This lets a test compare the whole sequence at once.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts 1 s and takes 10 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        // Makes binding to the cache service fail in the shadow application, so AudioService has
        // to run without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        // An intent only matches a filter that lists every category the intent carries, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // A broadcast with neither a state nor a text is taken as a track change; one
                // missing its index records "track -1".
                events.add(state != null ? state : text != null ? "text " + text
                        : "track " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
            }
        }, filter);
        // Only onCreate runs here; commands reach the service later through send, not through
        // startService.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** The app's Audio571477 list: Tone A, Tone E (assets), Chime (remote), Live tones (live). */
    private Playlist tones() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        return builder.fromResources(app, R.array.Audio571477_track_files, R.array.Audio571477_track_titles,
                R.array.Audio571477_track_descriptions, R.array.Audio571477_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means send no index extra at all, while -1 is sent as a real value, as when play
        // resumes after pause.
        if (index != -2) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // 20 ms covers the 10 ms preparation, so the player has reached Playing before the caller
        // asserts.
        idle(20);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.AudioState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getCurrentItem().title);
    }

    @Test
    public void playPreparesAndPlaysTheAssetWithItsTitle() {
        service.setPlaylist(tones());
        send(service.getPlayAction(), 1);

        // The order shows the text and track broadcasts go out before preparation starts.
        assertEquals(Arrays.asList("text Tone E", "track 1", "Preparing", "Playing"), events);
        assertPlaying(1, "Tone E");
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void transportActionsFollowTheRepeatMode() {
        Playlist playlist = tones();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // With ALL_TRACKS, previous from index 0 wraps to index 3, the live entry, which streams
        // and reports a duration of -1.
        send(service.getPrevAction(), -2);
        assertPlaying(3, "Live tones");
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        send(service.getNextAction(), -2);
        assertPlaying(0, "Tone A");

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        events.clear();
        // Resuming from pause broadcasts only Playing, with no new text, track or Preparing event.
        send(service.getPlayAction(), -1);
        assertEquals(Arrays.asList("Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, previous at index 0 stays on index 0 and prepares nothing new, so the
        // events still hold the single Playing.
        send(service.getPrevAction(), -2);
        assertEquals(Arrays.asList("Playing"), events);
        assertPlaying(0, "Tone A");

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCompletedTrackAdvancesAndTheLastOneStops() {
        service.setPlaylist(tones());
        send(service.getPlayAction(), 1);
        // 1100 ms passes the 1000 ms end of index 1, so completion moves playback on to index 2.
        idle(1100);
        assertPlaying(2, "Chime");

        // Index 3 is the last entry; once it completes, the service stops with the end-of-playlist
        // reason instead of moving on.
        send(service.getPlayAction(), 3);
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(AudioService.STOP_REASON_END_OF_PLAYLIST, service.stopReason);
    }

    @Test
    public void playForAnUnknownPlaylistLoadsItThenPlays() throws Exception {
        new Playlist.PlaylistLoader(tones()).save(app, "Audio571477_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID);
        play.putExtra(AudioService.EXTRA_TITLE, "Chime");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audio571477_PlaylistManager.createLoadIntent(app, "Audio571477_playlist.json"), 0));
        // The service does not know this playlist id, so it shows EXTRA_TITLE at once and starts
        // the pending load intent.
        service.onStartCommand(play, 0, 1);
        assertEquals("Chime", service.getNowPlayingText());

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio571477_PlaylistManager.ACTION_LOAD, load.getAction());
        // Runs the manager's load synchronously on the test thread; the idle that follows lets the
        // service prepare index 2 of the loaded playlist.
        Robolectric.buildService(Audio571477_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle(20);
        assertEquals(ID, service.getPlaylist().id);
        assertPlaying(2, "Chime");
    }
}
