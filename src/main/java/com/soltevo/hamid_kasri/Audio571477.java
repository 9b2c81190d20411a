/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control strip (play, pause,
 * previous, next, shuffle, repeat, seek bar and times), driven by a bound AudioService for
 * playback and a bound AudioCacheService for downloads. The playlist is built at once from
 * resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio571477_PlaylistManager service, which hands the result back through its static current
 * playlist and a local broadcast. Player state, position, title and errors also arrive as local
 * broadcasts, and AudioServiceReceiver applies them only while the service plays a playlist
 * matching the one shown. Bindings and receivers are set up in onStart and released in onStop, and
 * the repeat and shuffle modes persist in shared preferences. A long press on a row offers track
 * info dialogs filled by background loaders, sharing, cache actions, and setting the track as a
 * ringtone, notification or alarm sound once the needed permissions are granted.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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

import com.soltevo.hamid_kasri.Playlist.ExpandMode;
import com.soltevo.hamid_kasri.Playlist.RepeatMode;
import com.soltevo.hamid_kasri.Playlist.ShuffleMode;
import com.soltevo.hamid_kasri.Playlist.TrackAdvanceReason;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control strip button, and as both the row click listener
 * and the context menu creator for the AudioListAdapter rows, so all user input funnels into this
 * one instance.
 */
public class Audio571477 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
    /**
     * The same file name goes with every save, load and expand request to the playlist manager,
     * and into the load intent attached to a download-and-play request, so all of these read and
     * write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio571477_playlist.json";

    /**
     * Both mode keys live in the preferences file returned by getPrefs. They hold enum
     * constant names that are read back with valueOf, so renaming a constant makes stored values
     * unreadable.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Holds the ShuffleMode name; getShuffleMode reads it and setShuffleMode writes it.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share paths pass it to ColorUtils.getAppName for the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Together with pendingTrackIndex, remembers a set-sound request (1 ringtone, 2 notification,
     * 3 alarm) while the user is away on the write settings screen or answering a permission
     * prompt. Both fields hold -1 when nothing is pending, and every refusal, cancel or completed
     * request resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared once auto
     * play has been tried, whether or not the service was idle enough to play.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It wins over
     * autoPlayOnStart and waits here until both a playlist and the service are present.
     */
    private int pendingAutoPlayTrack = -1;


    private AudioCacheController cacheController;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * True while the track info dialog (id 2) should be showing. It is saved with the instance
     * state and cleared by that dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, read from the live view when the state is saved and
     * applied again by updateDialogView after recreation; a fresh info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the last track info result so the dialog can be refilled after recreation
     * without loading it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched, or null. It is saved as a parcelable so a recreated
     * activity still knows a fetch was under way, and onPrepareDialog for dialog 3 starts the
     * loader from it.
     */
    AudioItem pendingItem;
    /**
     * Background loader for the current info request; kept so the progress dialog's cancel and
     * onDestroy can stop it.
     */
    AudioTrackInfoTask pendingTrackInfoTask;
    /**
     * Compared against a live stream's URL by isNewTrackInfo; a matching URL gets no metadata
     * request. It travels through the instance state under the LastBad7Html key.
     */
    volatile String lastFailedStreamUrl;

    /**
     * Refresh entry of the options menu, or null before the menu exists or when the menu removed
     * it; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * At most one sync task is referenced at a time: a new cache connection cancels the previous
     * task before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
     * playlists and survives recreation through the instance state.
     */
    private boolean needRefreshAction;


    private boolean retainingInstance;

    /**
     * True when the playlist comes from the playlist manager rather than being built from
     * resources in onCreate; onRestart and onStop only reload or save the playlist when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when playerConnection connects and nulled in onDestroy; almost every control path checks
     * it for null because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Set on connection and cleared on disconnect or in onStop; playTrack binds again when it is
     * false.
     */
    private boolean serviceBound;
    /**
     * Reconciles this screen's playlist with the one the service already holds each time the
     * binding completes, then runs any auto play request that waited for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service object; the
            // null checks below cover the case where that reference gives back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, times and buttons reflect what the
            // service is doing before any playlist is swapped.
            updateControls();

            // This follows the Paused broadcast: while a matching player is paused, the current
            // time blinks.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.AudioState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Without a local playlist nothing is handed to the service and no auto play is tried;
            // the requests stay pending until refreshList runs with a playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equivalent playlist, the screen adopts the
                    // service's instance so its current index and player state are shared rather
                    // than copied.
                    if (playlist.matchesPlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class resets
                        // stopReason to 0.
                        audioService.stopReason = 0;

                        // Auto resume is switched off on every hand-over in this class, so the
                        // service does not restart playback by itself after this screen takes
                        // control.
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {

                            // The adapter is repointed at the adopted instance so row highlighting
                            // follows the service's current track.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // The service holds no playlist or an empty one, so the local playlist becomes
                    // the service's.
                    audioService.setPlaylist(playlist);
                    audioService.stopReason = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent takes precedence over plain auto play,
                // and both requests are cleared so neither runs again. As in refreshList, either
                // plays only when the service is stopped, or paused on another playlist.
                boolean same = playlist.matchesPlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so idle is false and auto
                // play is skipped, leaving resume to the user; paused on a different playlist
                // gives idle true and playback switches to this one.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !same);
                if (pendingAutoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are drawn again after connecting because the stored modes were just
            // applied to the playlist the service now holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return value in onStart, so true means a binding was requested, not
     * that the connection has arrived; audioCacheService stays null until it does.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on the context menu's cache actions call the service directly instead of
            // sending it intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at the shared cache file first, and the entries from this
            // screen's own cache file are merged into it after.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeCache("Audio571477_cache.dat");
            // Then the playlist's cache states are brought in line with the files and the player.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio571477.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the flag and the controller are dropped; audioCacheService keeps its last
            // value.
            cacheController = null;
        }
    };

    /**
     * The receivers are created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each start registers each of them once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Each tick toggles the current time view while paused. blinkVisible starts false, so the first
     * tick after the blink starts hides the text that resetBlink made visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Looked up again on every updateControls call and nulled in onStop, so a stale view is not
     * kept across stops.
     */
    private SeekBar seekBar;

    /**
     * Cached view for setTrackTitle; nulled in onStop and in playTrack so the next title update
     * finds it again.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;


    private TextView totalTimeView;


    /**
     * Play and pause share one slot: updatePlayButtons makes exactly one of the two visible.
     */
    private ImageButton playButton;


    private ImageButton pauseButton;



    /**
     * Shared by every instance of this screen because it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * Kept until applyToolbarColors computes a colour from the toolbar theme or a swatch; with no
     * toolbar theme attribute and no swatch colour this value is what the controls get.
     */
    private int primaryColor = -536870913;

    /**
     * Colour for the shuffle and repeat indicators in their off state; applyToolbarColors derives
     * it from the toolbar theme and the primary colour, or copies the primary colour when no theme
     * is set.
     */
    private int secondaryColor = -536870913;

    /**
     * Background of the control strip, taken from the toolbar swatch's primary colour.
     */
    private int toolbarColor;
    /**
     * Each flag gates both the context menu entry and the matching handler in
     * onContextItemSelected, so turning one off hides the entry and ignores any selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;


    /**
     * Phase of the blink: the next tick shows the current time text when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on its thread; background callbacks use it to get
     * back there before touching dialogs or fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation  = -1;

    /**
     * Set as soon as a player binding is requested so onStart does not bind a second time while
     * the first connection is still on its way; onStop clears it together with the binding.
     */
    private boolean bindingStarted;

    private static boolean defaultFlag = true;

    /**
     * Records that the refresh progress should show but the menu item did not exist yet;
     * onCreateOptionsMenu then shows it. It is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * One toast is reused so quickly repeated mode changes replace the text instead of stacking
     * messages.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several paths compare
     * it with the no_track string to decide whether a real title is showing, and it is saved with
     * the instance state.
     */
    private String statusText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571477_activity_title);

        // The control strip is a stub inflated here; a null result from inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached, so they are looked up only when missing; each one routes
        // clicks to onClick.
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

        // The list keeps a fixed size and a vertical linear layout; refreshList attaches the
        // adapter later once a playlist exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the saved screen. restoringTrackInfo becomes true when the info dialog was
        // showing or a fetch was pending, which makes the playlist load below accept a stored file
        // of any age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title text goes back into the control strip at once, before the
                // service connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The track request comes from the intent even on recreation; it waits until a
            // playlist and the bound service are both present.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true; a launch from the playback
        // notification or any recreation gives false, so a running track is not replaced.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, nothing new is started here; its
        // broadcast will deliver the playlist.
        if (!Audio571477_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio571477_track_types,
                    R.array.Audio571477_track_files);
            if (playlistExpandable) {
                // Expandable playlists always offer the refresh action in the options menu.
                needRefreshAction = true;
                // Reload a saved playlist when it is less than a day old, or always when restoring track info.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the same id that expandPlaylist uses, and take the stored shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio571477/playlist_1011241_865048_571477";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio571477_track_files,
                        R.array.Audio571477_track_titles,
                        R.array.Audio571477_track_descriptions,
                        R.array.Audio571477_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Attaches the adapter and, if the service is already bound, runs any pending auto
                // play.
                refreshList();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them while the
            // manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio571477_track_types,
                        R.array.Audio571477_track_files);
            }
            // A running expansion shows its progress on the refresh action, or records it for when
            // the menu appears.
            if (Audio571477_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is only read if the window manager returns a display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //  Share menu item
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists; if an expansion began before
        // the menu existed, its progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                // Share text priority: the service's now playing text (unless it is the no_track
                // placeholder) plus the current item's URI when shareable; otherwise the
                // description of the local playlist's current item; otherwise the app name.
                String name = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        // Example: a now playing text of "Song A" becomes the listening_to string
                        // formatted with "Song A", and a shareable URI is appended after a single
                        // space.
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = getDescription(playlist.getCurrentItem());
                }

                // If no text came out of the steps above, the app's display name fills the
                // listening_to string.
                if (name.length() == 0) {
                    String displayName = ColorUtils.getAppName(this, appNameResId);
                    name = getString(R.string.listening_to, displayName);
                }

                // A plain text ACTION_SEND intent, so the system offers any app that accepts
                // shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through the service's own stop action and class rather than a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolling only makes sense when the service is playing this screen's playlist;
                // otherwise a toast explains there is no current track.
                if (isPlaybackActive() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so refreshList can
                // return to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries stay unhandled and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries apply the mode silently; handled stays false for them, so
                // the superclass also receives the item.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
        }
        // Items this switch did not handle go to the superclass; its result decides the return
        // value.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat entries always match
        // the stored modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int selectedId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF keeps this default, so an unexpected mode also checks the off entry.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571477_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;

    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked with the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row whose adapter position is no longer known, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // The analytics name and title are computed here but their values are not used.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Group ids encode the action and item ids encode the row position; onContextItemSelected
        // reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone setting is offered only on devices that report a phone type.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Applies the service's local broadcasts to the control strip and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays a playlist matching this screen's,
            // so playback of another playlist does not move these controls.
            if (! isPlaybackActive()) {
                return;
            }


            if ("com.soltevo.hamid_kasri.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soltevo.hamid_kasri.extra.STATE");
                intent.getIntExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
                // The state travels as an AudioState constant name and is parsed back with
                // valueOf.
                switch (AudioService.AudioState.valueOf(stateName)) {
                    case Playing:
                        // Playing: updateControls sets the seek bar range and times and restarts
                        // the one-second position updates.
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    case Paused: {
                        // Paused: the play button comes back and the current time starts blinking.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing: the service's now playing text is shown at once, and the
                            // position is reset to zero while the track loads.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {

                        // The seek bar may have been nulled by onStop, so it is found again before
                        // resetting.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        resetBlink();

                        // The title is blanked only when it shows a real track, so the no_track
                        // placeholder stays.
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.soltevo.hamid_kasri.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates share the seek bar's unit, since updateControls set its maximum
                // from the service's duration.
                if (seekBar != null) {
                    int streamPosition = intent.getIntExtra("com.soltevo.hamid_kasri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                }

            } else if ("com.soltevo.hamid_kasri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.soltevo.hamid_kasri.extra.NOW_PLAYING_TEXT");

                // Example: a non-empty text arriving while the service is stopped and a real title
                // is showing clears the title instead; an empty or missing text shows the no_track
                // placeholder.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.AudioState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if ("com.soltevo.hamid_kasri.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.soltevo.hamid_kasri.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The outcome of setting a sound is not shown to the user.
            if (! "com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soltevo.hamid_kasri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a missing saved file triggers an expansion, and errors may end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the local playlist is replaced: the service gets the new playlist
                // only if it holds none or holds one equivalent to the old local playlist, so
                // another screen's playback is left alone.
                boolean autoPlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matchesPlaylist(playlist))) {
                    autoPlay = true;
                }


                // The stored modes are read before replacing the playlist and applied to the new
                // one, so values kept in the file do not override the user's choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static field instead of the broadcast; a
                // null result leaves the screen as it is.
                Playlist currentPlaylist = Audio571477_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is assigned, which its sameAs check
                    // relies on.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; the expanded branch below skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // autoPlay is only true when audioService was non-null above, so this call has
                    // a service to reach.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.stopReason = 0;
                    }

                    updateControls();
                    // A service already paused on this playlist resumes the blink, as after a new
                    // connection.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.AudioState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, whether missing or older than the requested age, so it
                // is built again from resources.
                expandPlaylist();

            } else if ("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean autoPlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matchesPlaylist(playlist))) {
                    autoPlay = true;
                }


                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio571477_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.stopReason = 0;
                    }

                }

                // The refresh progress ends whether or not the manager returned a playlist.
                hideRefreshAction();

            } else if ("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status travels as a PlaylistManagerStatus constant name.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

                    // Only an expansion error ends the refresh progress; save and load errors
                    // leave the screen unchanged.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track
     * when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens before the service is bound or for a null playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here; the index is carried over only when the service holds a
                // different instance. An unrelated service playlist returns early and keeps the
                // service's own.
                if (! servicePlaylist.sameAs(playlist)) {
                    if (! servicePlaylist.matchesPlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service sits at index 4 but its item there no longer equals the
                    // playing item; the playing item is then searched in the new playlist, first
                    // as an item and then by URI, and found at 7, so 7 becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            ! AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track not found anywhere gives -1, and the new playlist's own current
                    // index is left alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so row marks match playback
                // before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each hand-over to the service clears its stopReason.
            audioService.stopReason = 0;
        }
    }


    /**
     * Attaches or repoints the adapter, restores the saved scroll position, and runs a pending
     * auto play when the service is already bound; otherwise onServiceConnected runs it later.
     */
    private void refreshList() {

        if (recyclerView == null) {

            return;
        }
        // The adapter is created once with this activity as row click listener and context menu
        // creator; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571477));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row stored by savePlaylistState; it defaults to the
        // top.
        SharedPreferences prefsPlay = getPreferences(Context.MODE_PRIVATE);
        if (prefsPlay != null) {
            int listIndex = prefsPlay.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
        if (playlist != null) {
            if (audioService != null) {

                // An explicit track request wins over plain auto play. It plays only when the
                // service is stopped, or paused on another playlist, and is cleared either way.
                if (pendingAutoPlayTrack >= 0) {
                    boolean same = playlist.matchesPlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! same)) {

                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;

                } else if (autoPlayOnStart) {

                    boolean same = playlist.matchesPlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! same)) {

                        playTrack(0);
                    }

                } else {
                    // Without any request there is nothing to clear, so the method ends here.
                    return;
                }
                autoPlayOnStart = false;

            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettings uses for the write settings screen. The
        // permission is checked again on return; if granted, the remembered request continues,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestSetSound(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, since the preference may have changed while
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound only once per start: bindingStarted covers the time between the
        // request and the connection.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.soltevo.hamid_kasri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.example.player.AudioCache.action.START", null, this, AudioCacheService.class);
            // The return value records whether binding was accepted; onStop unbinds only when it
            // is true.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The player receiver hears state, now playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.soltevo.hamid_kasri.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.hamid_kasri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService go to the ringtone receiver.
            IntentFilter filter = new IntentFilter("com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.hamid_kasri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // All playlist manager outcomes, including save results, go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed with whatever service state is known; the connection callback
        // refreshes them again once bound.
        updateControls();

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {

                        // The service gets the local playlist before PLAY so the track index sent
                        // with it refers to that playlist.
                        audioService.setPlaylist(playlist);

                        audioService.stopReason = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // getCurrentIndex() can be -1 when nothing is selected; that value is sent as
                        // it is. 0 is used only when there is no playlist.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.soltevo.hamid_kasri.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        // Pause, like stop, goes through the service's own action and class.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, the service moves to the previous
                    // track; otherwise only the local selection moves and the rows are redrawn.
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                }
                case R.id.next: {
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null){

                        // Outside playback, next only moves the local selection, marked as a
                        // manual advance.
                        playlist.advance(TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                }
                case R.id.indicator_shuffle: {
                    // The shuffle button toggles between the two modes and confirms the new one in
                    // a toast.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode; any other mode leaves things unchanged.
                    RepeatMode mode = getRepeatMode();
                    String message;
                    switch (mode) {
                        case OFF:
                            mode = RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            mode = RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            mode = RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                        default:
                            return;
                    }
                    setRepeatMode(mode, message);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the row position set by onCreateContextMenu; -1 means the entry carries
        // no track and belongs to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action: 1 to 3 set a sound, 4 shares, 6 shows track info, and
        // 11 to 19 drive playback and the cache for that row.
        int category = item.getGroupId();

        switch (category) {
            // Setting a sound needs write settings access first; without it the user is sent to
            // the settings screen, and the request resumes from onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    // The share text comes from getDescription, with the app name as fallback when
                    // that text is empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = getDescription(audioItem);
                            if (shareText.length() == 0) {
                                String displayName = ColorUtils.getAppName(this, appNameResId);
                                shareText = getString(R.string.listening_to, displayName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info: the item is remembered and the progress dialog shown; onPrepareDialog
            // for dialog 3 then starts the matching loader.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play applies only to remote tracks that are not live streams.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {

                        // Every PendingIntent here gets its own request code from
                        // RequestCodes.next, because PendingIntents that differ only in extras
                        // would otherwise share one instance and overwrite each other's extras.
                        int nextRequestCode = RequestCodes.next();

                        Playlist audioPlaylist = playlist;

                        String requestedUrl = audioItem.uri;
                        String title = audioItem.title;


                        // The PLAY intent carries the track index, playlist id, manager prefix and
                        // title so the service can find the track once the download finishes.
                        Intent playIntent = new Intent("com.soltevo.hamid_kasri.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.soltevo.hamid_kasri.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.soltevo.hamid_kasri.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.soltevo.hamid_kasri.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playIntent.putExtra("com.soltevo.hamid_kasri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio571477_PlaylistManager.getPrefix());

                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.soltevo.hamid_kasri.extra.TITLE", title);
                        }

                        // A load intent for the stored playlist file rides along, so the playlist
                        // can be loaded from that file when the play intent runs.
                        Intent loadIntent = Audio571477_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.soltevo.hamid_kasri.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {

                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same URL and
                            // play intent.
                            if (audioCacheService != null) {

                                audioCacheService.download(
                                        requestedUrl, false, true, pendingPlayIntent);
                            } else {

                                Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", requestedUrl);
                                intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same remote, non-live check as above, but no play intent is
            // attached.
            case 12: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {

                            audioCacheService.downloadFile(audioItem.uri);
                        } else {

                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);

                        }
                    }
                }


                break;
            }
            case 13: {
                // Cancelling is only possible through the bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected row.
            case 14:

            case 15: {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.matchesPlaylist(servicePlaylist);
                    boolean canPlay = same && playlist.isCurrentIndex(trackIndex);
                    if (canPlay) {
                        audioService.stopReason = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.matchesPlaylist(servicePlaylist);
                    boolean canPlay = same && playlist.isCurrentIndex(trackIndex);
                    if (canPlay) {
                        audioService.stopReason = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewind: the current track seeks to the start, and its cached progress is reset when
            // the cache service is bound; for any other row only the cached progress is reset.
            // Rows are redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.matchesPlaylist(servicePlaylist);
                    boolean canPlay = same && playlist.isCurrentIndex(trackIndex);
                    if (canPlay) {
                        audioService.stopReason = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                        }

                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(trackIndex), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting uses the bound service when there is one, and a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {

                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {

                            Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // AsyncTask.cancel keeps onPostExecute from running, so the info task cannot deliver its
        // result after the activity is gone.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending info item is stored only when a fetch is under way; onCreate treats its
        // presence as a reason to restore the info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog shows;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed on restart: an EXPANDED manager status
        // triggers a new expansion, and a SAVED status reloads the file if it is less than a day
        // old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistManagerStatus status = Audio571477_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are stored every time the screen leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, since
        // an expansion saves its own result.
        if (this.playlistExpandable && ! Audio571477_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is stopped so it does not keep touching the cache for a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingStarted is cleared with the binding, so the next onStart binds again. A binding
        // still waiting for its connection is released too.
        if (serviceBound || bindingStarted) {

            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;

        }

        // Views are forgotten so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a recreated menu does not show progress for work that
        // onRestart has not restarted.
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means no colour was supplied: the primary colour becomes the contrast colour of the
     * toolbar theme, and stays unchanged when the theme attribute is 0. The secondary colour is
     * the theme's inactive variant of that primary colour, or equals it without a theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {

                color = ThemeAttributes.getContrastColor(ThemeAttributes.getThemeColor(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeAttributes.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemeColor(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, previous, next, the title and both times use the primary colour; the
        // shuffle and repeat indicators use the secondary colour until their update methods
        // recolour them by mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch gave no primary colour, and the control strip keeps its background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The accent colour drives the control colours; a -1 accent falls back to the toolbar
        // theme.
        applyToolbarColors(accentColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a rebuild of the playlist by the manager from the resource arrays and shows refresh
     * progress; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio571477_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio571477/playlist_1011241_865048_571477";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager receives an empty playlist that carries the id, expand mode, stored modes
        // and activity class, which the expanded result needs.
        Audio571477_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571477_track_files);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571477_track_titles);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571477_track_descriptions);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571477_track_types);
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the result under PLAYLIST_FILENAME after expanding, so the receiver
        // does not need to save it again.
        intent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Called when a loader finishes. Pending state is cleared at once so a cancel cannot act on a
     * finished load, and the dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistTrack metadata) {
        pendingTrackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first, so it never stays open beside the info
                    // dialog.
                    removeDialog(3);
                    String title = null;
                    String album = null;
                    String artist = null;
                    String year = null;
                    String shoutcast = null;
                    String description = null;

                    // Stream metadata is used only when real and not the shared empty instance.
                    if (metadata != null && metadata != PlaylistTrack.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: a stream titled "Radio" whose metadata song title is "Song
                            // B" gives "Radio", two line separators, then "Song B".
                            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // A non-zero status reads as online; the lines after it list current and
                        // unique listeners, the peak, the maximum and the bitrate, each on its own
                        // line.
                        String statusText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = statusText +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Album, artist and year are always empty here, so updateDialogView hides
                    // those sections in this path.
                    album = "";
                    artist = "";
                    year = "";

                    description = item.description;

                    trackInfoTitle = title;

                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;


                    // A new result starts at the top of the text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Any info dialog already showing is refilled at once; showDialog below fills
                    // it through onPrepareDialog as well.
                    refreshTrackInfoViews(Audio571477.this);

                    showDialog(2);


                    isNewTrackInfo(item.uri);

                }
            });
        }
    }

    /**
     * The load has ended: its task and item are forgotten, so a cancel or a saved state finds
     * nothing pending.
     */
    static void dismissTrackInfoProgress(Audio571477 owner) {
        owner.pendingTrackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * A new info result starts scrolled to the top.
     */
    static void prepareTrackInfoFields(Audio571477 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Refills the track info dialog's views from the stored fields while it is showing.
     */
    static void refreshTrackInfoViews(Audio571477 owner) {
        if (owner.showingTrackInfo && owner.trackInfoView != null) {
            owner.updateDialogView(owner.trackInfoView, owner.trackInfoTitle, owner.trackInfoAlbum,
                    owner.trackInfoArtist, owner.trackInfoYear, owner.trackInfoShoutcast,
                    owner.trackInfoDescription);
        }
    }

    /**
     * True when the URL is non-null and differs from lastFailedStreamUrl. While the field is null, any
     * non-null URL counts as new.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && ! url.equals(lastFailedStreamUrl);
    }

    /**
     * True only with a bound cache service and a non-empty path naming an existing file; an empty
     * path gives false without touching storage.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Without the menu item the request is recorded in progressWhenReady, and onCreateOptionsMenu
     * shows it once the item exists.
     */
    private void showRefreshAction() {
        boolean setWaiting = true;
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            setWaiting = false;
        }

        progressWhenReady = setWaiting;
    }
    /**
     * Collapses the refresh action when present, and always drops any request waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }


    /**
     * Rebuilds the control strip from the service: when it plays this playlist the seek bar is
     * enabled and filled, otherwise everything is reset to the idle state.
     */
    private void updateControls() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaybackActive()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the service's duration, so positions and progress
                    // share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no real title is showing or the view has not
                    // been found yet, so error messages and the like stay visible.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int streamPosition = audioService.getPosition();
                    String currentTimeText;
                    // -1 from the service means the position is unknown; it shows as 0:00.
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        currentTimeText = TimeFormatter.format(streamPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    // The position updater starts only while playing; it reposts itself each
                    // second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces any older one. Only user drags seek, and only while
                // this playlist is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {

                // Idle state: the seek bar is disabled and zeroed, both times read 0:00, the title
                // shows no_track, the blink stops and rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {



        // Stored before the view check, so saved state and later comparisons see the text even
        // when the view is missing.
        statusText = title;


        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Example: isPlaying true while the service plays another playlist still shows the play
     * button, because playback counts only when it is active for this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * The manager takes the playlist through its static current playlist, so it must be set before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.SAVE", null, this,
                Audio571477_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio571477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.LOAD", null, this,
                Audio571477_PlaylistManager.class);
        loadIntent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.soltevo.hamid_kasri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);

    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's preferences; no fully visible row is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefsPlay = getPreferences(MODE_PRIVATE);

            if (prefsPlay != null) {
                Editor editPlay = prefsPlay.edit();

                if (editPlay != null) {
                    editPlay.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editPlay.putString("playerState", playlist.playerState.name());
                        editPlay.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen
                    // goes away.
                    editPlay.commit();
                }
            }

        }
    }

    /**
     * The blink stops only once the current time view is known. The view is forced visible
     * because the previous tick may have hidden it.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A missing telephony service counts as a phone being present; only an explicit
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }


    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant; from M it needs the
        // user's grant given on the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * One named preferences file holds both mode keys, separate from the activity's own
     * preferences used for the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.hamid_kasri.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        RepeatMode mode = null;
        if (prefs != null) {
            // A stored name wins; with nothing stored the default is OFF. The fallbacks below
            // apply only when no preferences object is returned.
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the preferences in that
     * order; a toast appears only for a non-empty message, so the menu paths, which pass null,
     * stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }


        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary colour, ALL_TRACKS the repeat icon in the
     * primary colour, and OFF the repeat icon in the secondary colour; the filter set at the end
     * decides the final colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            Drawable drawable;
            switch (mode) {
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the local playlist and redraws the rows; switching back to SEQUENTIAL
     * only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {


        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's copy is shuffled separately only when isSameSource is false for the
            // local playlist.
            if (mode == ShuffleMode.SHUFFLE) {
                boolean isSame = playlist != null ? servicePlaylist.isSameSource(playlist) : false;
                if (! isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the one reused toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the primary colour; SEQUENTIAL and any other mode
     * show the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        ShuffleMode mode = null;
        if (prefs != null) {
            // A stored name wins; with nothing stored the default is SEQUENTIAL. The fallbacks
            // below apply only when no preferences object is returned.
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Selects the row locally first; playback starts only when the adapter has an item at that
     * index and the service is known.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            // The service gets this playlist before PLAY so the index names a track in it.
            audioService.setPlaylist(playlist);

            audioService.stopReason = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.hamid_kasri.extra.TRACK_INDEX", trackIndex);
            startService(intent);


            // The title view is found again on the next update.
            trackTitleView = null;

            // The same PLAY intent serves to bind when not yet bound; the connection callback then
            // refreshes the controls, otherwise they are refreshed here.
            if (! serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Moves the seek bar and current time once a second while the service plays; it stops
     * rescheduling itself once playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int streamPosition = audioService.getPosition();
                    String currentTimeText;
                    // An unknown position (-1) shows 0:00 in the time text.
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        currentTimeText = TimeFormatter.format(streamPosition);
                    } else {
                        seekBar.setProgress(streamPosition);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks external storage, the item, live stream status and phone capability, then hands the
     * item, the playlist folder and the sound type to SetRingtoneService; its result comes back as
     * a broadcast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;


                    }
                    // Notification and alarm sounds are allowed on any device; a ringtone needs a
                    // phone.
                    if (isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {


                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soltevo.hamid_kasri.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.soltevo.hamid_kasri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws. setAsSound is
     * called with those three types only.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soltevo.hamid_kasri"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Builds the text behind the listening_to string. Example: title "Song", album "Album", artist
     * "Band", no year gives "Song (Album, Band)", then a space and the URI when shareable. Without
     * a title the URI alone is used, and with neither the text is empty.
     */
    private String getDescription(AudioItem audioItem) {

        String itemDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                String description = title;
                // Parentheses appear only when at least one of album, artist or year is present,
                // and the present ones are joined with commas.
                if (gotAlbum || gotArtist || gotYear) {
                    description += " (";
                    if (gotAlbum) {
                        description += album;
                        if (gotArtist) {
                            description += ", " + artist;
                        }
                        if (gotYear) {
                            description += ", " + year;
                        }
                    } else if (gotArtist) {
                        description += artist;
                        if (gotYear) {
                            description += ", " + year;
                        }
                    } else if (gotYear) {
                        description += year;
                    }
                    description += ")";
                }

                itemDescription = description;
                if (audioItem.isShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Needs external storage write permission. The request type 1 to 3 doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound to set; with the permission
     * already granted the sound is set at once and the request cleared.
     */
    private void requestSetSound(final int requestType, final int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(this, writeExternalStorage) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the user sees an explanation first and the
            // permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                ActivityCompat.requestPermissions(Audio571477.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {


            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by requestSetSound; only the first result
        // is checked, and the track comes from pendingTrackIndex.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    switch (requestCode) {
                        case 1:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including results passed to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when the bound service holds a playlist that matches this screen's; most control
     * paths use it to decide between acting on the service and acting locally.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info; its inflated view is kept in trackInfoView so the fields
            // can be refilled, and OK or cancel clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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

            case 3:
                // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running
                // loader, forgets the item and removes the dialog so it is built fresh next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {

                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The info dialog is refilled each time it is shown, from the stored fields.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    updateDialogView(trackInfoView,
                            trackInfoTitle,
                            trackInfoAlbum,
                            trackInfoArtist,
                            trackInfoYear,
                            trackInfoShoutcast,
                            trackInfoDescription);
                }
                break;
            case 3:
                // Dialog 3 starts the loader for pendingItem each time it is shown; the chosen
                // loader's callback later calls showTrackInfo.
                AudioItem item = pendingItem;
                if (item != null) {

                    // For live streams, metadata is requested only when the URL differs from
                    // lastFailedStreamUrl. Otherwise the dialog is shown without stream metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            Audio571477MetadataCallback callback = new Audio571477MetadataCallback(this, item);
                            MetadataLoader metadataLoader = new MetadataLoader(callback);
                            pendingTrackInfoTask = metadataLoader;
                            metadataLoader.execute(new String[]{item.uri});
                            return;
                        }

                        // A live stream whose URL failed before skips loading and shows the dialog
                        // with empty metadata.
                        showTrackInfo(item, PlaylistTrack.empty());
                        return;
                    }

                    pendingItem = item;
                    Audio571477TrackInfoCallback callback = new Audio571477TrackInfoCallback(this, item);

                    // Bundled assets are opened from the app's assets, under the playlist folder
                    // when one is set.
                    if (item.isAsset()) {
                        AssetMetadataLoader assetLoader = new AssetMetadataLoader(callback);
                        pendingTrackInfoTask = assetLoader;
                        try {
                            String fileName = item.uri;
                            String resourceDirectory = playlist.folder;
                            if (resourceDirectory != null && ! "".equals(resourceDirectory)) {
                                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                fileName = resourceDirectory + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetLoader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // fallback runnable is posted instead of a loader result.
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingItem = null;


                            if (handler != null) {
                                handler.post(new Audio571477TrackInfoFallback(Audio571477.this, item));
                            }
                        }
                        return;
                    }

                    // Any other track is read by the remote loader from its URI.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    pendingTrackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no item to load, an error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio571477ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Fills the info view: the title falls back to track_has_no_title, and each other section,
     * with its heading and separator line, is shown only when its text is non-empty and hidden
     * otherwise.
     */
    void updateDialogView(View dialogContent,
                          String title,
                          String album,
                          String artist,
                          String year,
                          String shoutcast,
                          String description) {
        if (dialogContent != null) {
            TextView titleTextView = dialogContent.findViewById(R.id.title_text);

            if (titleTextView != null) {
                if (title != null && title.length() > 0) {
                    titleTextView.setText(title);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistTextContainer = dialogContent.findViewById(R.id.artist_heading);
            View artistSeparator = dialogContent.findViewById(R.id.artist_line);
            TextView artistTextView = dialogContent.findViewById(R.id.artist_text);

            if (artist != null && artist.length() > 0) {
                if (artistTextContainer != null) {
                    artistTextContainer.setVisibility(View.VISIBLE);
                }

                if (artistSeparator != null) {
                    artistSeparator.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTextContainer != null) {
                    artistTextContainer.setVisibility(View.GONE);
                }

                if (artistSeparator != null) {
                    artistSeparator.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumTextContainer = dialogContent.findViewById(R.id.album_heading);
            View albumSeparator = dialogContent.findViewById(R.id.album_line);
            TextView albumTextView = dialogContent.findViewById(R.id.album_text);

            if (album != null && album.length() > 0) {
                if (albumTextContainer != null) {
                    albumTextContainer.setVisibility(View.VISIBLE);
                }

                if (albumSeparator != null) {
                    albumSeparator.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(album);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTextContainer != null) {
                    albumTextContainer.setVisibility(View.GONE);
                }

                if (albumSeparator != null) {
                    albumSeparator.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }


            View yearTextContainer = dialogContent.findViewById(R.id.year_heading);
            View yearSeparator = dialogContent.findViewById(R.id.year_line);
            TextView yearTextView = dialogContent.findViewById(R.id.year_text);
            if (year != null && year.length() > 0) {
                if (yearTextContainer != null) {
                    yearTextContainer.setVisibility(View.VISIBLE);
                }

                if (yearSeparator != null) {
                    yearSeparator.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(year);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTextContainer != null) {
                    yearTextContainer.setVisibility(View.GONE);
                }

                if (yearSeparator != null) {
                    yearSeparator.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastTextContainer = dialogContent.findViewById(R.id.shoutcast_heading);
            View shoutcastSeparator = dialogContent.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = dialogContent.findViewById(R.id.shoutcast_text);


            if (shoutcast != null && shoutcast.length() > 0) {

                if (shoutcastTextContainer != null) {
                    shoutcastTextContainer.setVisibility(View.VISIBLE);
                }

                if (shoutcastSeparator != null) {
                    shoutcastSeparator.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(shoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }

            } else {
                if (shoutcastTextContainer != null) {
                    shoutcastTextContainer.setVisibility(View.GONE);
                }

                if (shoutcastSeparator != null) {
                    shoutcastSeparator.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionTextContainer = dialogContent.findViewById(R.id.description_heading);
            View descriptionSeparator = dialogContent.findViewById(R.id.description_line);
            TextView descriptionTextView = dialogContent.findViewById(R.id.description_text);

            if (description != null && description.length() > 0) {
                if (descriptionTextContainer != null) {
                    descriptionTextContainer.setVisibility(View.VISIBLE);
                }

                if (descriptionSeparator != null) {
                    descriptionSeparator.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(description);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied after layout through post, because
                    // scrolling before the text is laid out would have no effect; it only happens
                    // when there is a description.
                    final ScrollView scrollView = dialogContent.findViewById(R.id.scrollview);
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

                if (descriptionTextContainer != null) {
                    descriptionTextContainer.setVisibility(View.GONE);
                }

                if (descriptionSeparator != null) {
                    descriptionSeparator.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files on storage
     * and with the player's current state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read of the playlist and both services
         * goes through it.
         */
        Audio571477 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields from there; the loops
            // check isCancelled on each item so onStop's cancel ends them early.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = ExternalStorage.isReadable();
                boolean storageWritable = ExternalStorage.isWritable();
                // With a bound player, cache states are also matched to playback; without one,
                // only file availability is checked.
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matchesPlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty stands in for its
                    // current item so no row counts as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded entry whose file is gone or unreadable is marked
                                // unavailable; an entry in DOWNLOADED state not yet flagged is
                                // marked available if the file exists, and reset to NONE if it
                                // does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download restarts only on writable storage and only for
                                // remote tracks that are not live streams.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only availability is fixed: a downloaded entry with its
                    // file present is skipped, and only DOWNLOADED entries are checked among the
                    // rest.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any cache state changed, so onPostExecute redraws only when needed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one without changes leaves the rows alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
