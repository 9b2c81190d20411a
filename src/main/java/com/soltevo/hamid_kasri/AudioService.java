/*
 * Keeps one MediaPlayer at a time. startTrack releases the old player, builds a new one, chooses
 * an asset, a cached file or the URL, and prepares it asynchronously. onPrepared then starts it,
 * onCompletion advances or stops, and onError fails. Every state change is stored in the service,
 * mirrored into the playlist's playerState and broadcast locally, so screens and the adapter see
 * the same state. A PLAY for a different playlist id is parked until a manager calls
 * onPlaylistLoaded, which hops to the main thread through the handler. The cache service is bound
 * in onCreate and unbound in onDestroy.
 */
package com.soltevo.hamid_kasri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist a screen hands over with {@link #setPlaylist} on a {@link MediaPlayer}: an
 * asset item from the app's assets, a remote or live item by URL, a downloaded item from its
 * cached file. Driven by started intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT), bound by the screens
 * for its getters, and reporting through local broadcasts. It runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel as the STATE extra and are stored in preferences, so they must not change. */
    public enum AudioState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.soltevo.hamid_kasri.audio.action.START";
    public static final String ACTION_PLAY = "com.soltevo.hamid_kasri.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.soltevo.hamid_kasri.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.soltevo.hamid_kasri.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.soltevo.hamid_kasri.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.soltevo.hamid_kasri.audio.action.NEXT";

    /**
     * Read from PLAY intents, where a missing value is -1, and sent back in TRACK_CHANGED
     * broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = "com.soltevo.hamid_kasri.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.soltevo.hamid_kasri.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.soltevo.hamid_kasri.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.soltevo.hamid_kasri.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries AudioState.name(), so receivers turn it back with AudioState.valueOf.
     */
    public static final String EXTRA_STATE = "com.soltevo.hamid_kasri.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.soltevo.hamid_kasri.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.soltevo.hamid_kasri.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.soltevo.hamid_kasri.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.soltevo.hamid_kasri.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.soltevo.hamid_kasri.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soltevo.hamid_kasri.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.soltevo.hamid_kasri.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.soltevo.hamid_kasri.broadcast.ERROR";

    /** Values of {@link #stopReason} the service sets when it stops on its own; 0 is the user. */
    static final int STOP_REASON_END_OF_PLAYLIST = 1;
    /**
     * Set by fail, after a prepare error or a data source that could not be opened.
     */
    static final int STOP_REASON_ERROR = 2;

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is used for every startForeground call, so each call replaces the notification's
     * title and text.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' hooks, which run on their worker threads. */
    private static volatile WeakReference<AudioService> runningService;

    /** Why playback last stopped on its own; the screens reset it to 0 when the user acts. */
    public int stopReason;

    // Read by CacheSyncTask on a background thread, so volatile; the player itself is touched
    // only on the main thread.
    private volatile Playlist playlist;
    private volatile AudioState state = AudioState.Stopped;
    private volatile AudioItem currentItem;
    /**
     * Set from setDataSource's result in startTrack and cleared in stopPlayback.
     */
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    /**
     * Null while stopped; startTrack always releases the old player before creating a new one.
     */
    private MediaPlayer player;
    /**
     * Bound to the main looper, so work posted from the managers' threads touches the player on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and after a disconnect; setDataSource then streams every
     * non-asset item by URL.
     */
    private AudioCacheService cacheService;

    /** Set by a PLAY that waits for its playlist; a user action turns it off. */
    private volatile boolean autoResume;
    /**
     * Only one request waits at a time; a second PLAY for another playlist overwrites the first.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a weak reference, so get() may return null, which leaves the cache
            // unused.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<>(this);
        // Notification channels exist only from Android O; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running. The connection arrives
        // asynchronously, so a track started before it arrives streams by URL.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist current = playlist;
            // The service waits only when an id is given and it differs from the current
            // playlist's. A missing or matching id plays the current playlist right away.
            if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Reason 0 marks a stop the user asked for.
            stopPlayback(0);
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist current = playlist;
            if (current != null && current.previous()) {
                startTrack(current.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist current = playlist;
            // When advance returns false, playback goes on unchanged, unlike onCompletion, which
            // stops at that point.
            if (current != null && current.advance(Playlist.TrackAdvanceReason.MANUAL)) {
                startTrack(current.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so the state held in its
        // fields is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops any playLoadedPlaylist still posted, so it cannot run after the player is
        // released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared so the managers' static hooks find no service once it is gone.
        runningService = null;
        super.onDestroy();
    }

    /**
     * A playlist manager loaded a fresh playlist (called on its worker thread). If a PLAY waits for
     * a playlist with that id and the user has not taken over since, it is played.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the null check and get() see the same reference.
        WeakReference<AudioService> reference = runningService;
        final AudioService service = reference != null ? reference.get() : null;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist into {@code expanded} (called on its worker thread).
     * Nothing to do: the screen hands the expanded playlist over with setPlaylist, which does not
     * interrupt playback.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without stopping playback; its current index is the current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioState getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The text of the last NOW_PLAYING_TEXT_CHANGED broadcast; empty when nothing plays. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == AudioState.Playing;
    }

    public boolean isPaused() {
        return state == AudioState.Paused;
    }

    public boolean isStopped() {
        return state == AudioState.Stopped;
    }

    /** True while the current item plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 while nothing is prepared and for a live stream. */
    public int getDuration() {
        AudioItem item = currentItem;
        if (isPreparedState() && item != null && !item.type.isLiveStream()) {
            // Playing and Paused are the only states in which the player has finished preparing;
            // Preparing and Stopped give -1.
            return player.getDuration();
        }
        return -1;
    }

    /** In ms; -1 while nothing is prepared. */
    public int getPosition() {
        return isPreparedState() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        AudioItem item = currentItem;
        if (isPreparedState() && item != null && !item.type.isLiveStream()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            // The broadcast lets screens move their position display at once, without waiting for
            // the next poll.
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist current = playlist;
        if (current != null) {
            // The mode lives in the playlist object, so a playlist later handed over with
            // setPlaylist brings its own mode; with no playlist the call does nothing.
            current.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null && current.repeatMode != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null && current.shuffleMode != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(AudioState.Playing);
        // Starting the foreground again with the same id refreshes the notification set up in
        // startTrack.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** Moves on as the repeat mode says; past the end of the playlist it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current != null && current.advance(Playlist.TrackAdvanceReason.COMPLETED)) {
            startTrack(current.getCurrentIndex());
        } else {
            stopPlayback(STOP_REASON_END_OF_PLAYLIST);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Plays item {@code index}; -1 resumes a paused track, else plays the playlist's current
     * index, else the first. The item already playing or paused is kept, not started again.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null || current.size() == 0) {
            return;
        }
        // Index -1 resumes a paused track; otherwise it falls back to the current index if valid,
        // else 0. Example: stopped, current index 4 and valid, plays 4.
        if (index < 0) {
            if (state == AudioState.Paused) {
                resume();
                return;
            }
            index = current.isValidIndex(current.getCurrentIndex()) ? current.getCurrentIndex() : 0;
        }
        AudioItem item = current.getItem(index);
        // When the requested item is the one in Preparing, Playing or Paused, it only becomes
        // current and is resumed if paused; tapping the playing row never restarts it.
        if (item != null && state != AudioState.Stopped && item.equals(currentItem)) {
            current.setCurrentIndex(index);
            if (state == AudioState.Paused) {
                resume();
            }
        } else {
            startTrack(index);
        }
    }

    /** Remembers the request, shows its title and asks the playlist's manager to load it. */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // If a screen clears autoResume before the load arrives, playLoadedPlaylist drops the
        // request.
        autoResume = true;
        // The requested title is shown while the playlist loads, before any track exists.
        setNowPlayingText(title != null ? title : "");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the send fails, no load follows and the request stays pending until another
                // PLAY replaces it.
                e.printStackTrace();
            }
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Loads of other playlists are ignored. The pending id is cleared even when autoResume is
        // off, so a later load of the same id does not start it.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            if (autoResume) {
                setPlaylist(loaded);
                play(pendingTrackIndex);
            }
        }
    }

    /** Starts item {@code index} from the beginning on a new player. */
    private void startTrack(int index) {
        // Callers pass a non-null playlist. An index with no item (getItem returns null) leaves
        // everything unchanged.
        Playlist current = playlist;
        AudioItem item = current.getItem(index);
        if (item == null) {
            return;
        }
        current.setCurrentIndex(index);
        // The old player is released first, so at most one player exists and its callbacks cannot
        // reach the new track.
        releasePlayer();
        currentItem = item;
        // The title is shown, falling back to the URI when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);

        player = new MediaPlayer();
        // The stream type is set before the data source and prepare, as MediaPlayer requires.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // If the source cannot be opened, fail stops playback, which releases this new player,
            // and reports the track by its title.
            streaming = setDataSource(item, current.folder);
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // The foreground notification goes up before prepareAsync, so it shows while a remote item
        // buffers. onPrepared or onError follows.
        setState(AudioState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
        player.prepareAsync();
    }

    /** Returns true when the item comes from the network. */
    private boolean setDataSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "talks" and uri "a.mp3" open the asset "talks/a.mp3"; a null or
            // empty folder opens "a.mp3".
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                // Offset and length select the file's bytes inside the descriptor. The player does
                // not need the descriptor once setDataSource returns, so finally closes it, even
                // on failure.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            return false;
        }
        AudioCacheService cache = cacheService;
        // The cached file is used only when the cache is bound, lists the URL and the file is
        // still on disk; otherwise the URL is streamed.
        if (cache != null && cache.isInCache(item.uri)) {
            String path = cache.getCachePath(item.uri);
            if (new File(path).exists()) {
                player.setDataSource(path);
                return false;
            }
        }
        player.setDataSource(item.uri);
        return true;
    }

    private void resume() {
        // Called only while Paused, so a prepared player exists.
        player.start();
        setState(AudioState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing or Paused is ignored.
        if (state == AudioState.Playing) {
            player.pause();
            setState(AudioState.Paused);
            // The notification stays, but the service may now be stopped by the system.
            stopForeground(false);
        }
    }

    private void stopPlayback(int reason) {
        releasePlayer();
        currentItem = null;
        streaming = false;
        // stopReason is set before the STATE_CHANGED broadcast, so a receiver that reads it
        // through the binding sees why playback stopped.
        stopReason = reason;
        setState(AudioState.Stopped);
        setNowPlayingText("");
        stopForeground(true);
        // Removes the notification and ends the started service. While screens stay bound, the
        // service lives on until they unbind.
        stopSelf();
    }

    /** Stops, then reports the track that failed. */
    private void fail() {
        // The text is captured before stopPlayback clears it, so the message names the track that
        // failed.
        String text = nowPlayingText;
        stopPlayback(STOP_REASON_ERROR);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, text));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isPreparedState() {
        return state == AudioState.Playing || state == AudioState.Paused;
    }

    private void setState(AudioState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            // Mirrored into the playlist so the adapter can read the state without binding.
            current.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because a filter without a category
        // does not match an intent that carries one.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Opens the playlist's screen, which then does not start playing on its own. */
    private Notification buildNotification() {
        Playlist current = playlist;
        Intent open;
        if (current != null && current.activityClassName != null) {
            // Opens the screen named by the playlist, inside this package, or else the app's
            // launch screen.
            open = new Intent().setClassName(this, current.activityClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentText(current != null ? current.name : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .build();
    }
}
