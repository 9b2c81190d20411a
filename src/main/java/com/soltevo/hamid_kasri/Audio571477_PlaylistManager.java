/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts and as a status name stored in
 * SharedPreferences, which getStatus and the isX helpers read from anywhere. The last loaded or
 * expanded playlist lives in a static field; expand and save both work on it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, which marks the running loader and builder through volatile fields that the worker
 * checks after each step.
 */
package com.soltevo.hamid_kasri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio571477_PlaylistManager extends IntentService {
    /**
     * Actions for onHandleIntent. ACTION_CANCEL is acted on in onStartCommand instead, so it takes
     * effect while another request is still running on the worker.
     */
    public static final String ACTION_LOAD = "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.soltevo.hamid_kasri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.soltevo.hamid_kasri.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each RES_ID extra holds the resource id of a string array used by expansion; a missing one
     * reads as 0, which names no resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.soltevo.hamid_kasri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soltevo.hamid_kasri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.hamid_kasri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.hamid_kasri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.hamid_kasri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.soltevo.hamid_kasri.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.hamid_kasri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Every broadcast carries CATEGORY_DEFAULT and goes through the local broadcast manager, so
     * only receivers in this app's process get it.
     */
    public static final String BROADCAST_PREFIX = "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day. It applies only when a load intent has no max-age
     * extra; createLoadIntent passes 0 instead, which turns the age check off.
     */
    public static final long DEFAULT_MAX_AGE=24*60*60*1000;
    /**
     * Static, so the playlist outlives a single request and service instance while the process
     * lives; setCurrentPlaylist is the only writer.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * the worker thread replaces and uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL on the main thread; the worker reads it between the steps of load and
     * expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;



    public Audio571477_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio571477_PlaylistManager");
    }



    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio571477_PlaylistManager.ACTION_LOAD, null, context, Audio571477_PlaylistManager.class);
        intent.putExtra(Audio571477_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio571477_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable, and the
     * status records which. A cancelled load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time the load takes is not counted in
                // the age.
                long currTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lastTimeModified = loader.timestamp;
                    long age = currTime - lastTimeModified;
                    // Example: with maxAge 86,400,000, a file written two hours earlier has age
                    // 7,200,000 and is accepted, while age 90,000,000 is STALE. A negative age,
                    // meaning a timestamp in the future, is also STALE unless maxAge is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status, so any component sees the last value setStatus wrote, even after
     * the service has stopped. If nothing is stored the result is UNKNOWN; valueOf throws
     * IllegalArgumentException when the stored text names no constant.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // The preferences file name must match the one setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.soltevo.hamid_kasri.Audio571477.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.soltevo.hamid_kasri.Audio571477.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing the loader field means a cancel arriving now targets this save loader,
            // while onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio571477_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio571477_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.soltevo.hamid_kasri.Audio571477.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // updated before the broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the status name; filename and playlistId are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the volatile field, so callers need no reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus currStatus = getStatus(context);
        return (currStatus == PlaylistManagerStatus.LOADING) || (currStatus == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus currStatus = getStatus(context);
        return (currStatus == PlaylistManagerStatus.SAVING) || (currStatus == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, because onCreate runs before the first onHandleIntent and every branch
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only load or expand work is cancelled when the
        // service is destroyed.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The load, expand and save branches each set an in-progress status first and always send
        // at least one broadcast; ACTION_CANCEL does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio571477_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(Audio571477_PlaylistManager.EXTRA_FILENAME);
                // A missing max-age extra falls back to one day.
                final long maxAge = intent.getLongExtra(Audio571477_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio571477_PlaylistManager.DEFAULT_MAX_AGE);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);      // loadPlaylist has side effect of setting status
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio571477_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio571477_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio571477_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio571477_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast so receivers can
                            // read it through getCurrentPlaylist.
                            Audio571477_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(Audio571477_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio571477_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    }
                }
            } else if (Audio571477_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currPlaylist = null;
                Playlist.PlaylistBuilder builder = null;
                String currPlaylistId = null;
                Resources r = null;
                currPlaylist = Audio571477_PlaylistManager.getCurrentPlaylist();
                // Expansion builds on the current playlist, so without one it fails at once with
                // ERROR_EXPANDING.
                if (currPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    currPlaylistId = currPlaylist.id;
                    int filesId = intent.getIntExtra(Audio571477_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(Audio571477_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(Audio571477_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(Audio571477_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(Audio571477_PlaylistManager.EXTRA_FILENAME);
                    // Saving is requested only when the filename is not empty; a null filename
                    // still passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio571477_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Only the flag is seen here; a cancel that arrives while tracks are being
                    // built shows up later through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        r = this.getResources();
                        if ((r != null) && ((builder = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name)) != null)) {
                            expander = builder;                     //so expander is visible from other threads and can be cancelled
                            final String[] files = r.getStringArray(filesId);
                            final String[] titles = r.getStringArray(titlesId);
                            final String[] descriptions = r.getStringArray(descriptionsId);
                            final String[] trackTypes = r.getStringArray(trackTypesId);
                            // The expanded playlist keeps the current playlist's artist,
                            // image URL, album and description.
                            builder.artist = currPlaylist.artist;
                            builder.imageUrl = currPlaylist.imageUrl;
                            builder.album = currPlaylist.album;
                            builder.description = currPlaylist.description;
                            builder.activityClassName = currPlaylist.activityClassName;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // As in the load branch, cancellation takes precedence over a built playlist.
                    if ((expander != null)
                            && (expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    } else {
                        // The status becomes EXPANDED and AudioService is told before the
                        // broadcast; a following save moves the status on to SAVING and then SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio571477_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE writes the expanded version.
                            Audio571477_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(Audio571477_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    }
                }
            } else if (Audio571477_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whichever playlist is current at this moment, whether it was loaded or
                // expanded.
                savePlaylist(Audio571477_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio571477_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio571477_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so it can reach work in progress on the worker. stopSelf
            // leads to onDestroy, which cancels active loader and builder work again.
            if (Audio571477_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super, which queues it for onHandleIntent, where it has
        // no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
