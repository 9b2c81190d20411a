/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls. Playback
 * runs through a bound AudioService, and download state through a bound AudioCacheService. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio571478_PlaylistManager, whose result arrives as a local broadcast that replaces the
 * playlist field. onStart binds both services and registers three local receivers, and onStop
 * undoes both, saving an expandable playlist first. On connect the activity hands the player its
 * playlist or adopts the player's matching one. Shuffle and repeat live in shared preferences, and
 * a row context menu covers track info, sound settings, sharing and caching.
 */
package com.soltevo.hamid_kasri;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control buttons itself and receives row taps and row context menu requests from
 * AudioListAdapter through its two interfaces. Most playback commands go out as intents addressed
 * to the bound service's class, while seeking and handing over playlists are direct calls on the
 * bound instance.
 */
public class Audio571478 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean isBackupNeeded = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, and comparing it with the no_track string decides whether a stop blanks the
     * title and whether updatePlayerUi fetches a fresh one.
     */
    private String currentTitle;
    /**
     * Bound player instance, set on connect and cleared in onDestroy. Every use is null-checked
     * because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; with serviceBinding it
     * keeps onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound;
    /**
     * Bound cache instance. While it is null, several row actions fall back to sending intents to
     * AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * A new task is started for each cache connection and cancelled in onStop, so its loop stops
     * before the service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the bindService result in onStart, so it is already true before the connection
     * callback runs and a second onStart does not bind again.
     */
    private boolean cacheBound;
    /**
     * Receivers are registered through this local manager, so only broadcasts sent inside this
     * app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It is restored
     * across recreation and decides whether onStop saves the playlist and onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Starts the first track once the player and playlist are both ready. It is set only for a
     * fresh launch that did not come from a notification, and cleared after its first use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean isRetainingConfig;
    /**
     * Remembers that the refresh progress should show as soon as the refresh menu item exists;
     * onCreateOptionsMenu starts it then, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the options menu keeps the refresh item; only an expandable playlist sets it.
     */
    private boolean refreshActionNeeded;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background colour that onToolbarSwatchReady gives the controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for the play, pause, skip and time views; applyColorTheme replaces this starting value.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColorTheme derives
     * it from the toolbar swatch.
     */
    private int inactiveIconColor = -536870913;
    /**
     * These flags decide which options and context menu entries are offered; each starts true and
     * nothing in this class changes them.
     */
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Refresh menu item once the menu is built, or null when the menu has no refresh entry;
     * showRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, which lets
     * background callbacks reach dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blink runnable applies to the current time on its next run; it flips after
     * each run.
     */
    private boolean blinkOn = false;
    /**
     * -1 until onCreate looks up the app name resource used in share texts.
     */
    int appNameResId = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is found.
     */
    private int displayRotation = -1;
    private AudioCacheController trackInfoLoader;
    /**
     * Playlist shown in the list. It is replaced wholesale when the manager finishes loading or
     * expanding, or by the service's own instance when the service holds a matching one.
     */
    private Playlist playlist;
    /**
     * True from a bindService call until onStop, so a pending bind is not repeated and is still
     * released if the connection never arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; it is played once the
     * service and playlist are both ready and then cleared.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request code of a sound request that is waiting on a permission dialog, the system settings
     * screen or a permission result, or -1; it doubles as the storage permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index that goes with pendingRingtoneType, or -1; the two are reset together whenever a
     * request finishes or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * One toast is reused by showToast, so a new status message replaces the one already on
     * screen.
     */
    private Toast toast = null;

    /**
     * The runnable handed to BlinkController flips the current time between visible and invisible
     * on each run; startBlinking uses it while the player is paused and stopBlinking leaves the
     * time visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Player connection: adopts the bound service, refreshes the controls, reconciles the two
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; later code checks audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so they show the service's current track, position and
            // play state before any playlist is swapped.
            updatePlayerUi();

            // A player already paused on this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.AudioState.Paused) {
                startBlinking();
            }

            // With both objects present, either the service receives our playlist or we take its
            // instance, so the list and the player then work on the same Playlist object.
            if (playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                if (boundPlaylist == null || boundPlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    // Clears the service's stopReason and turns off auto-resume along with the new
                    // playlist, as playTrackAt does before playing.
                    audioService.stopReason = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service already holds the same playlist, so use its instance.
                    if (playlist.matchesPlaylist(boundPlaylist)) {
                        playlist = boundPlaylist;
                        audioService.stopReason = 0;
                        audioService.setAutoResume(false);

                        // The adapter is switched to the service's instance so the rows are drawn
                        // from the object the service updates.
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over the play-first rule; both are
                // cleared once used, so a later reconnect doesn't start playback again. As in
                // refreshPlaylistView, either plays only when the service is stopped, or paused on
                // another playlist.
                boolean same = playlist.matchesPlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist gives idle true and playback
                // switches here; paused on this playlist gives false, so a reconnect leaves the
                // user's paused track alone; a service playing anything also gives false.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !same);
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    playFirstOnConnect = false;
                }
            }

            // Indicators are redrawn from the stored modes on every connect, even when there is no
            // playlist yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: points the service at its cache files, then reconciles the rows' cache
     * states in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // select runs before mergeCache, and the sync task starts only after both, so it reads
            // the entries as these two calls leave them.
            cacheService.select("audio_cache.dat");
            cacheService.mergeCache("Audio571478_cache.dat");

            // Brings the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and both services through this field rather
            // than through the enclosing instance.
            cacheSyncTask.activity = Audio571478.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped along with the flag; cacheService itself keeps its
            // reference.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into control updates. Each broadcast is ignored unless the service
     * is playing this activity's playlist, so a player busy with another list does not drive these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.soltevo.hamid_kasri.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.soltevo.hamid_kasri.extra.STATE");
                intent.getIntExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send the
                // name of an AudioState constant.
                final AudioService.AudioState audioState = AudioService.AudioState.valueOf(stateExtra);
                switch (audioState) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops and progress resets to 0:00 before the first position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time blink until the next
                    // Preparing, Playing or Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, but a title already showing no_track is
                        // left alone.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they pick up the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.hamid_kasri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek bar progress and as formatted time, so it
                    // is in the same units as the duration updatePlayerUi sets as the bar's
                    // maximum.
                    int pos = intent.getIntExtra("com.soltevo.hamid_kasri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.soltevo.hamid_kasri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.soltevo.hamid_kasri.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes no_track; a real title is blanked when the
                // player is already stopped and the shown title is not no_track, matching the
                // Stopped case above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.AudioState.Stopped) {
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.soltevo.hamid_kasri.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.soltevo.hamid_kasri.extra.ERROR_MESSAGE");
                // An error message replaces the title; an error broadcast without one changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces ours, a
     * failed load falls back to expanding, and the refresh progress ends when expansion finishes
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because it compares the service's playlist
                // with the old one: true when the service has no playlist or holds a matching one.
                boolean playlistIsCurrent = (audioService != null)
                        && (audioService.getPlaylist() == null || (audioService.getPlaylist().matchesPlaylist(playlist)));
                // Stored shuffle and repeat are read first and copied onto the loaded playlist, so
                // the user's saved choices win over whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist gotPlaylist = Audio571478_PlaylistManager.getPlaylist();
                if (gotPlaylist != null) {
                    playlist = gotPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is redrawn, so the new playlist's current index already
                    // points at the service's track when the rows are drawn.
                    restoreTrackIndex(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // playlistIsCurrent was computed against the old playlist, so this hand-over
                    // happens only if the service had been using the old one or nothing.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.stopReason = 0;
                    }

                    updatePlayerUi();

                    // As on connect, a player paused on this playlist makes the time blink.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.AudioState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resources; the
                // manager then answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))) {
                boolean playlistIsCurrent = (audioService != null)
                        && (audioService.getPlaylist() == null || (audioService.getPlaylist().matchesPlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist gotPlaylist = Audio571478_PlaylistManager.getPlaylist();
                if (gotPlaylist != null) {
                    playlist = gotPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreTrackIndex(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.stopReason = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the refresh progress ends
                // either way.
                stopRefreshProgress();
            } else if (("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))) {
                // Nothing to do on saves.
            } else if ("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; of the statuses, only
                    // ERROR_EXPANDING has an effect, ending the refresh progress.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.soltevo.hamid_kasri.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    /**
     * Builds the controls and list, restores dialog and title state, then gets the playlist in one
     * of three ways: directly from resources, through a manager load, or by waiting on a manager
     * that is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571478_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated view with its
        // own id, and a failed inflate hides the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached so updatePlayPauseButtons can switch their visibility
        // without new lookups; every click reaches onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this list; it is used without a null check here and in several
        // handlers.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        // True when a track info dialog was showing or its fetch was still running when state was
        // saved; it makes the load below drop the age limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must stay in step with onSaveInstanceState, which writes the same names.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle puts it back on screen as well as in
            // currentTitle.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true, a launch from the playback
        // notification gives false, and any recreation with saved state gives false, so rotating
        // never restarts playback.
        playFirstOnConnect = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable playlist is loaded from its saved file and a plain
        // one is built straight from the resource arrays.
        if (!Audio571478_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571478_track_types,
                    R.array.Audio571478_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed instead while a track info dialog is
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the playlist that expandPlaylist builds.
                builder.id = "Audio571478/playlist_1011241_865048_571478";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio571478_track_files,
                        R.array.Audio571478_track_titles,
                        R.array.Audio571478_track_descriptions,
                        R.array.Audio571478_track_types);
                // Shuffle and repeat come from the stored preferences, and this activity's class
                // name is stored on the playlist.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy and will answer by broadcast. The flags are recomputed
            // only on a fresh launch, because a recreation restored them above.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio571478_track_types, R.array.Audio571478_track_files);
            }
            // Shows the refresh progress, or marks it pending until the menu exists.
            if (Audio571478_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme derive the icon colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is in
     * place. The request is stored in the pending fields first because it may have to outlive a
     * rationale dialog and a permission prompt before onRequestPermissionsResult starts the
     * service.
     */
    private void requestRingtoneSet(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale to show, the prompt waits for the user's OK; declining or
            // cancelling the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                Audio571478.this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is the request code, so the result arrives
                                // as REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM and
                                // picks the sound type.
                                ActivityCompat.requestPermissions(Audio571478.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Action canceled. Clear the request code and the track index.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else  {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so set the sound directly.
            switch (requestCode) {
                // Request codes map to sound types: REQUEST_RINGTONE to RINGTONE,
                // REQUEST_NOTIFICATION to NOTIFICATION and REQUEST_ALARM to ALARM; any other code
                // does nothing.
                case REQUEST_RINGTONE:
                    startRingtoneService(index, RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    startRingtoneService(index, NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    startRingtoneService(index, ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a sound request after the storage prompt: a granted result starts the service with
     * the index kept in pendingTrackIndex, a denied or empty result does nothing, and both pending
     * fields are reset after any request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, ALARM);
                }
                break;
            }

            // Request codes not used by this activity go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has a
     * phone; the first failed check shows a toast and stops. Example: a ringtone request on a
     * device reporting PHONE_TYPE_NONE ends with the wifi toast, while a notification sound on
     * that device goes ahead.
     */
    private void startRingtoneService(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams can't be used as ringtones, notification or alarm sounds.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio571478.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && type == RINGTONE) {
                        Toast.makeText(Audio571478.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the type constant;
                    // its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(Audio571478.this, SetRingtoneService.class);
                    intent.putExtra("com.soltevo.hamid_kasri.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.hamid_kasri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(Audio571478.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio571478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio571478.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the rationale for the write settings permission and on OK opens the system screen for
     * this package; the pending fields carry the request over to onActivityResult.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soltevo.hamid_kasri"));
                        // The result returns with REQUEST_WRITE_SETTINGS, which onActivityResult
                        // matches.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Back from the write settings screen: if writing is now allowed and a request is pending, it
     * continues to the storage permission step in requestRingtoneSet; if not, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean requestSetRingtone = false;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1) {
                        if (pendingTrackIndex != -1) {
                            requestSetRingtone = true;
                        }
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        if (requestSetRingtone) {
            // Go through the normal ringtone permissions process.
            requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the AudioService to play the track at the specified index.
     *
     * @param index Index of the item to play.
     */
    private void playTrackAt(int index) {
        // The index is set on the playlist before the service receives it, so the play command and
        // the list agree on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackItem = null;
        // The item comes from the adapter; without an adapter or an item at that index nothing is
        // played.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        if (trackItem != null) {
            // Nothing happens while the player is not connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.stopReason = 0;
                audioService.setAutoResume(false);

                // The play action is addressed to the service's own class and carries the row
                // index.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio571478.this, audioService.getClass());
                playIntent.putExtra("com.soltevo.hamid_kasri.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When the service is not bound yet, bindService on the play intent connects it
                // and onServiceConnected then refreshes the controls; otherwise they are refreshed
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Fills the track info fields from an item and optional stream status, then swaps the progress
     * dialog for the info dialog. Clearing trackInfoTask and pendingItem first marks the fetch as
     * finished, so a later save no longer stores it as pending.
     */
    void showTrackInfo(final AudioItem item, final PlaylistTrack shoutcastTrack) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the handler, created with the activity, so the dialog calls run on that
            // thread whichever thread called this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio571478.this.removeDialog(AUDIO_PROGRESS_DIALOG);

                    String text = item.title;

                    // Add the metadata obtained from the Shoutcast server.
                    String line = "";
                    // The empty sentinel is compared by identity; passing PlaylistTrack.empty() or
                    // null leaves the status section empty.
                    if (shoutcastTrack != null && shoutcastTrack != PlaylistTrack.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: title "Morning" with song title "Track 5" gives "Morning", a
                        // blank line, then "Track 5"; an empty song title keeps the plain title.
                        if (shoutcastTrack.getSongTitle().length() > 0) {
                            text = item.title + newline + newline + shoutcastTrack.getSongTitle();
                        }

                        // The status line reads online when status is non-zero, and is followed by
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        line = getString(shoutcastTrack.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastTrack.currentListeners,
                                        shoutcastTrack.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastTrack.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastTrack.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        shoutcastTrack.bitrate);
                    }

                    // Fields are stored before the dialog opens so onPrepareDialog and
                    // onSaveInstanceState both see them; artist, album and year are emptied, which
                    // hides their sections.
                    trackInfoTitle = text;
                    trackInfoShoutcast = line;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    refreshTrackInfoViews(Audio571478.this);
                    Audio571478.this.showDialog(AUDIO_TRACK_INFO_DIALOG);
                    Audio571478.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shows a dialog for the user to allow or cancel a permission request
     *
     * @param rationale Message that describes why the permission is being requested
     * @param clickListener Listener for the dialog buttons
     * @param cancelListener Listener for cancelling the dialog
     */
    private void showPermissionDialog (String rationale,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the click listener, which tells them apart by its which argument; a
        // back press reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the title even when no title view exists, so saved state still holds it; the view is
     * looked up lazily and found again after playTrackAt or onStop drop it.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The current time view is looked up on first use and again after being dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Puts the seek bar back to the start and the time to 0:00, finding the bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns the display name of the given ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Only RINGTONE, NOTIFICATION and ALARM are accepted; any other type throws.
        int messageResId;
        switch (type) {
            case RINGTONE:
                messageResId = R.string.ringtone;
                break;

            case NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;
            case ALARM:
                messageResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageResId);
    }

    /**
     * Builds the options menu: share is forced into the toolbar when enabled, and refresh is kept
     * only when the playlist needs it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh option only when it's needed, and start the progress
        // display if a refresh is already running.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is shown now that its item can be
            // expanded.
            if (refreshSpinnerActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into its layout again after the base class's own handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Audio571478.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs toolbar and overflow actions. Shuffle items, and repeat items with no playlist, leave
     * handled false so the base class also sees them; the result is true when either side handled
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Scrolls to the service's current index only when the service plays this playlist
                // and has a track; otherwise a toast says there is none.
                if (isServicePlayingPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(Audio571478.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                // Example: a service playing "Song" with a shareable URI gives the listening_to
                // text for "Song" plus a space and the URI; with no service track the playlist's
                // current item goes through buildNowPlayingText; if both give nothing, the app
                // name fills the listening_to text.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ColorUtils.getAppName(this, appNameResId));
                }

                // The text goes out through a plain-text ACTION_SEND intent.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                // Stop goes to the service as an intent; with no service it does nothing.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        } else {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the time between bindService and onServiceConnected, so a second
        // onStart in that window does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.soltevo.hamid_kasri.audio.action.START", null, this, AudioService.class);
            // Player type 0 travels as the START intent's extra, as it does on the play click.
            intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player; onStop unbinds it.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.example.player.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService's return value becomes the flag, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.hamid_kasri.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.hamid_kasri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection completes as well; with no service the controls show the
        // disabled no_track state.
        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired, after saving an expandable playlist unless the manager is
     * busy saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio571478_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // reading the service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current ones.
        trackTitleView = null;
        seekBar = null;

        // Clears the pending spinner flag as well as collapsing the refresh item.
        stopRefreshProgress();
    }

    /**
     * Saves the list scroll position, player state and current track each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        isRetainingConfig = false;
    }

    /**
     * Back from being stopped, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED expands again and SAVED reloads the file with a 24-hour limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistManagerStatus status = Audio571478_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the player reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event", the lowercased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker, with the "material" key, whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch; otherwise the controls bar takes that colour. The text
     * colour is then applied, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;

            LinearLayout musicControlView = findViewById(R.id.music_controls);
            if (musicControlView != null) {
                musicControlView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(textColor);
    }

    /**
     * Picks the active tint from textColor, or from a contrast colour of the toolbar theme swatch
     * when textColor is -1, and derives the inactive tint from the same swatch. Without a theme
     * swatch the inactive tint equals the active one, and with textColor -1 the active tint keeps
     * its earlier value. Shuffle and repeat start inactive until their update methods pick a tint
     * per mode.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int currentSwatch = ThemeAttributes.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (currentSwatch != 0) {
                int swatchColor = ThemeAttributes.getThemeColor(this, currentSwatch);
                textColor = activeIconColor = ThemeAttributes.getContrastColor(swatchColor);
            }
        } else {
            activeIconColor = textColor;
        }

        inactiveIconColor = activeIconColor;

        int currentSwatch = ThemeAttributes.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (currentSwatch != 0) {
            int swatchColor = ThemeAttributes.getThemeColor(this, currentSwatch);
            inactiveIconColor = ThemeAttributes.getInactiveColor(swatchColor, activeIconColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeIconColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeIconColor);
        }

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeIconColor);
        }
    }

    /**
     * Routes control clicks. Play hands the service this playlist and its current index, or 0 with
     * no playlist. Previous and next go to the service only while it plays this playlist;
     * otherwise they only move the list's current index and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            Intent serviceIntent = null;

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.stopReason = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, Audio571478.this, audioService.getClass());
                    serviceIntent.putExtra("com.soltevo.hamid_kasri.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, Audio571478.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, Audio571478.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null, Audio571478.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null){
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio571478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, Audio571478.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null){
                    playlist.advance(Playlist.TrackAdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio571478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a stored
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode nextMode = getRepeatMode();
                switch (nextMode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int AUDIO_TRACK_INFO_DIALOG = 2;
    static final int AUDIO_PROGRESS_DIALOG = 3;
    /**
     * Sound type values sent to the ringtone service; they differ from the request codes below, so
     * ALARM is 4 while REQUEST_ALARM is 3, and the switches map one to the other.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * Request codes for the storage permission prompt, one per sound type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the write settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * File name the manager loads, saves and expands into; the download-and-play path passes it to
     * the load intent too.
     */
    private static final String PLAYLIST_FILENAME = "Audio571478_playlist.json";
    /**
     * Play action used when a download should start playback through a pending intent.
     */
    static final String PLAY_ACTION = "com.soltevo.hamid_kasri.audio.action.PLAY";
    /**
     * Package-private so the static helpers and the track info callbacks can reach these fields.
     */
    int trackInfoScrollY;
    AudioTrackInfoTask trackInfoTask;
    /**
     * Volatile, so reads on any thread see the latest write; isNewTrackInfo compares against it
     * and it is saved under the LastBad7Html key.
     */
    volatile String lastFailedStreamUrl;

    /**
     * Text of each info dialog section, set by showTrackInfo and restored in onCreate; an empty
     * value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose track info is being fetched; saved as GettingTrackInfo so a recreated activity
     * still has it for the progress dialog.
     */
    AudioItem pendingItem;

    /**
     * True while the info dialog is open; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialogs are filled each time they are shown; for the progress dialog this is what
     * starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        prepareDialogViews(dialogId);
    }

    /**
     * Clears the finished request, so onSaveInstanceState no longer saves it as pending.
     */
    static void dismissTrackInfoProgress(Audio571478 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * Resets the saved scroll position so the next info dialog opens at the top.
     */
    static void prepareTrackInfoFields(Audio571478 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills an open track info dialog from the trackInfo fields.
     */
    static void refreshTrackInfoViews(Audio571478 owner) {
        owner.prepareDialogViews(AUDIO_TRACK_INFO_DIALOG);
    }

    /**
     * For the info dialog, writes title, artist, album, year, stream status and description into
     * the inflated view, hiding the heading, divider line and text of each empty section. For the
     * progress dialog, starts the task that fetches info for pendingItem.
     */
    private void prepareDialogViews(int dialogId) {
        switch (dialogId) {
            case AUDIO_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    // Fill in the track info and hide each element that has no text.

                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String titleText;
                        // A null or empty title shows track_has_no_title instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        } else {
                            titleText = trackInfoTitle;
                        }
                        view.setText(titleText);
                    }

                    // Artist, album, year, stream status and description follow the same pattern:
                    // heading, line and text shown with the value when it is non-empty, all three
                    // gone otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case AUDIO_PROGRESS_DIALOG:
                // pendingItem is copied to a local; the chosen loader's callback receives the item
                // directly.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams are queried for status with their URI through MetadataLoader.
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched again only when its URI differs from
                        // lastFailedStreamUrl; otherwise the dialog shows no Shoutcast section.
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            Audio571478MetadataCallback listener = new Audio571478MetadataCallback(this, item);

                            trackInfoTask = new MetadataLoader(listener);
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, PlaylistTrack.empty());
                        }
                    } else {
                        pendingItem = item;

                        Audio571478TrackInfoCallback listener = new Audio571478TrackInfoCallback(this, item);

                        // Assets are opened from the app package, prefixed with the playlist
                        // folder when one is set. Example: folder "sounds" and uri "bell.mp3" open
                        // "sounds/bell.mp3", while an empty folder opens "bell.mp3".
                        if (item.isAsset()) {
                            trackInfoTask = new AssetMetadataLoader(listener);

                            try {
                                String key = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    key = folder + "/" + key;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(key);
                                trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio571478TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other tracks are read from their URI by RemoteTrackInfoTask.
                            trackInfoTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // closed again and a toast says so.
                    if (handler != null) {
                        handler.post(new Audio571478ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle and repeat menu options based on the current settings.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row index, which
     * onContextItemSelected reads back. Rows outside the playlist get no menu, and the ringtone
     * entry appears only on phone-capable devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled){
            if (isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled){
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled){
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row index back from the item id and dispatches on the group id; -1 and unknown
     * groups go to the base class. Most branches return true at once, while the download-and-play
     * and play branches can break out and pass through the calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Opening the progress dialog is what starts the fetch, through onPrepareDialog and
            // pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        pendingItem = trackItem;

                        showDialog(AUDIO_PROGRESS_DIALOG);
                    }
                }
                return true;

            // Each sound entry first passes the write settings check, then the storage permission
            // step in requestRingtoneSet.
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting sounds needs the write settings permission on API 23+.
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, index);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION, index);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_ALARM, index);
                    }
                }
                return true;

            // Shares the selected row rather than the playing track, with the same app name
            // fallback as the options menu share.
            case 4:
                if (shareMenuEnabled) {
                    AudioItem selectedItem;
                    Intent intent = null;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio571478.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio571478.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                // Download the selected track and play it when it's ready
                if (playlist != null) {
                    // Only remote tracks that are not live streams can be downloaded; others fall
                    // through to return true with nothing done.
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Separate request codes keep the play and load pending intents from
                        // replacing each other.
                        int notificationCode = RequestCodes.next();

                        Playlist targetPlaylist = playlist;
                        String title = selectedItem.title;
                        // This play intent, wrapped in a pending intent, is handed to the cache
                        // service for when the download is ready; it names the track by index and
                        // the playlist by id.
                        Intent intent = new Intent(PLAY_ACTION, null, Audio571478.this, AudioService.class);
                        intent.putExtra("com.soltevo.hamid_kasri.extra.TRACK_INDEX", index);
                        intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);

                        if (targetPlaylist != null) {
                            intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYLIST_ID", targetPlaylist.id);
                        }

                        intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571478_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.soltevo.hamid_kasri.extra.TITLE", title);
                        }

                        // Tell the service how to reload the playlist if it's gone.
                        Intent loadIntent = Audio571478_PlaylistManager.createLoadIntent(Audio571478.this, PLAYLIST_FILENAME);
                        intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio571478.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Audio571478.this, notificationCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }
                        Toast.makeText(Audio571478.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 12:
                // Queue the selected item to be cached
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Queued through the bound service or, without it, through a DOWNLOAD
                        // intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrackAt(index);
                break;

            // Pause here and stop below act only when the row is the current track of the playlist
            // the service holds; any other row leaves playback alone.
            case 16:
                // Pause the item if it's playing.
                if (audioService != null && playlist != null && (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.stopReason = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio571478.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                // Stop the item if it's playing.
                if (audioService != null && playlist != null && (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.stopReason = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio571478.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                // Rewind the item to its start.
                boolean doUpdate = false;
                // For the playing row the player seeks to 0 and the stored progress is reset; for
                // another row only the cache service's stored progress is reset, which needs the
                // bound service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matchesPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.stopReason = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        doUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes through the bound service or, without it, through a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
     * prepareDialogViews can fill it, and closing it by OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog stops the running fetch and removes the dialog, so the next
     * showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case AUDIO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(AUDIO_PROGRESS_DIALOG);
                        }
                    }
                });

                dlg = progressDialog;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean isServicePlayingPlaylist() {
        // Need both the service and the Playlist object to do the check
        return audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no separate permission is needed, so the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a phone
        // out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    void showToast(String text) {
        // Null or empty text is ignored; the one toast is reused so rapid taps show the latest
        // message.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to expand the track resource arrays into a full playlist and save it. An
     * empty playlist carrying the id, modes and activity class is placed in the manager's static
     * slot before the service starts, and the result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Start the manager service to expand the playlist
        Intent intent = new Intent("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio571478_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio571478/playlist_1011241_865048_571478";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist savePlaylist = builder.build();
        Audio571478_PlaylistManager.setPlaylist(savePlaylist);

        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571478_track_files);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571478_track_titles);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571478_track_descriptions);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571478_track_types);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        showRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise sets refreshSpinnerActive
     * so onCreateOptionsMenu starts it once the item is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Asks the manager to load the saved playlist file; the age limit goes along in milliseconds
     * and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationPeriodMilliseconds) {
        // Start the manager service to load the playlist from storage
        Intent intent = new Intent("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.action.LOAD",
                null, this,
                Audio571478_PlaylistManager.class);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationPeriodMilliseconds);

        startService(intent);
    }

    /**
     * The playlist must be placed in the manager's static slot before the SAVE service starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.soltevo.hamid_kasri.Audio571478.PlaylistManager.action.SAVE",
                null, this,
                Audio571478_PlaylistManager.class);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio571478_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Attaches an adapter on first use and otherwise swaps its playlist, scrolls to the saved row,
     * then runs a pending auto-play. With no service connected the auto-play fields stay set, so
     * onServiceConnected can run them later.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            final AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio571478);

            playlistView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackPosition into this activity's own preferences; 0
        // when absent.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto-play if the service isn't already playing this playlist.
        if (playlist != null && audioService != null) {
            // Without an intent track or the play-first flag, the method returns before clearing
            // anything.
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstOnConnect) {
                boolean same = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.hamid_kasri.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator, stores the
     * mode name with commit, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Picks repeat-one for ONE_TRACK and the plain repeat icon otherwise, then tints it active for
     * ONE_TRACK and ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            boolean active;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    active = false;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    active = true;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
                    active = true;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    active = false;
                    break;
            }

            repeatIndicator.setColorFilter(active ? activeIconColor : inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the shown playlist and on the service's playlist, reshuffling when
     * switching to SHUFFLE, then redraws the indicator, stores the mode and shows the message.
     * Switching to SEQUENTIAL only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String statusMessage){
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            // Shuffle the service's playlist unless it shares its order with ours.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameSource(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Tints the shuffle indicator active for SHUFFLE and inactive otherwise; only the non-shuffle
     * cases reset the image.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            boolean active;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    active = false;
                    break;
                case SHUFFLE:
                    active = true;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    active = false;
                    break;
            }

            shuffleIndicator.setColorFilter(active ? activeIconColor : inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when none is stored; valueOf throws for a stored
     * name that is not a RepeatMode constant. The playlist, service and OFF fallbacks are reached
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, together with the playlist's player
     * state name and current index; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Matches the new playlist's current track to the one the service is playing and
     * hands the new playlist to the service.
     */
    private void restoreTrackIndex(Playlist newPlaylist) {
        // Needs both the service and the new list; the service's playlist is compared with the
        // playlist field, which still holds the old playlist when the receiver calls this.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebug();
                // If the service's playlist is the old one, the index step is skipped; otherwise
                // it must match the new list, or the method returns without handing anything over.
                if (!currentPlaylist.sameAs(playlist)) {
                    if (!currentPlaylist.matchesPlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept while it still points at the service's
                    // current item; otherwise the item is searched in the new list, then by URI
                    // alone. Example: index 3 whose item equals the service's current item gives
                    // 3, used if 3 is valid in the new list.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            // Fall back to matching on the URI alone
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's state before it replaces the service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.stopReason = 0;
        }
    }

    /**
     * Builds the share text for one item. An item with no title falls back to its URI, and the
     * result is wrapped in the listening_to string even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean hasAlbumName = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", album "Live", artist "Band", no year gives "Song
                // (Live, Band)"; artist and year alone give "Song (Band, 1999)"; no extras
                // give "Song". A shareable URI is appended after a space.
                if (hasAlbumName || hasArtistName || hasYear) {
                    result = trackTitle + " (";
                    if (hasAlbumName) {
                        result += albumTitle;
                        if (hasArtistName) {
                            result += ", " + artistName;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasArtistName) {
                            if (hasYear) {
                                result += artistName + ", " + year;
                            } else {
                                result += artistName;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = trackTitle;
                }
                if (item.isShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String mediaName = item.uri;
                if (mediaName != null && mediaName.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private boolean isNewTrackInfo(String url) {
        // null is never new; any other value is new when it differs from lastFailedStreamUrl.
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or a non-empty path; the path is the cached file's
        // absolute path.
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Starts the blink controller that runs the current time toggle.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking only when the current time view is known, and leaves it visible so a pause
     * ending mid-blink does not hide the time.
     */
    private void stopBlinking () {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service's position into the seek bar and time text, and reposts itself after 1000
     * ms only while the service is playing, so polling ends by itself when playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                String progressString = TimeFormatter.format(pos);
                setCurrentTimeText(progressString);
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000); // 1 second
            }
        }
    };

    /**
     * While the service plays this playlist, the seek bar is enabled with the track's duration as
     * maximum, the title is fetched when none is shown, the times are filled and polling starts if
     * playing; otherwise everything resets to the disabled no_track state.
     */
    private void updatePlayerUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The service's title replaces ours only when no view is cached, no title is
                    // set, or no_track is shown, so a title set by a broadcast stays.
                    if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int pos = audioService.getPosition();
                    String progressString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        progressString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        progressString = "0:00";
                    }
                    setCurrentTimeText(progressString);

                    int total = audioService.getDuration();
                    String timeString;
                    // A duration of -1 shows 0:00.
                    timeString = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000); // 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressString = TimeFormatter.format(progress);
                            setCurrentTimeText(progressString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn after the reset.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause while isPlaying is true and the service plays this playlist, and play otherwise;
     * each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on disk
     * and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background loop reads the playlist and
         * both services through it.
         */
        Audio571478 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = ExternalStorage.isReadable();
                boolean downloadsAllowed = ExternalStorage.isWritable();
                if (activity.audioService != null) {
                    // Example: with the player on another playlist, isCurrentPlaylist is false, so
                    // any row marked PLAYING or STREAMING becomes STOPPED and no row gets a play
                    // state.
                    boolean isCurrentPlaylist = activity.playlist.matchesPlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded entry whose file is gone, or whose storage cannot
                                // be read, is marked unavailable; an entry in the DOWNLOADED state
                                // but not flagged is marked available if its file exists and reset
                                // to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only when storage is writable and
                                // the track is remote and not a live stream; a PLAYING or
                                // STREAMING entry that is no longer current becomes STOPPED.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the player plays and
                            // PAUSED while it is paused, and is left alone when the player is
                            // stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only availability is reconciled, by the same file rules
                    // as above; any entry that needed an update counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the main thread, the rows are redrawn only when an entry changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
