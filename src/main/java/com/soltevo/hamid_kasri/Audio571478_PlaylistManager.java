/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through local broadcasts. A LOAD request reads a playlist file, rejects it if it is
 * older than an allowed age, and keeps the result in a static slot. An EXPAND request builds a new
 * playlist from that slot plus four string-array resources, and can save it. A SAVE request writes
 * the slot to a file. Every step records a status both in a field and in shared preferences, so
 * other components can poll it through the static helpers. A CANCEL request is acted on at once,
 * outside the request queue.
 */
package com.soltevo.hamid_kasri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571478_PlaylistManager extends IntentService {

	/**
	 * Set to true only by a CANCEL request, on the main thread, and read by the worker thread, so
	 * it is volatile. Nothing resets it, so it stays true for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the current load or save, so that onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * its name into their intents.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX below, so the two sets
	 * of keys differ.
	 */
	private final static String PREFIX = "com.soltevo.hamid_kasri.Audio571478.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.soltevo.hamid_kasri.PlaylistManager.";

	private final static String PREFERENCES_NAME = "com.example.player.Audio571478.PlaylistManager";
	private final static String STATUS_SETTING = "STATUS";

	public final static String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public final static String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";


	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";


	/**
	 * Shared by every request. LOAD and EXPAND replace it, and EXPAND and SAVE read it, so an
	 * EXPAND or SAVE with no earlier LOAD or setPlaylist finds null.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix() {
		return PREFIX;
	}

	public Audio571478_PlaylistManager() {
		super("Audio571478_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		android.content.SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains(STATUS_SETTING)) {
			String statusName = preferences.getString(STATUS_SETTING, PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus .valueOf(statusName);
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading too, so callers that wait for a load also wait while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return ((status == PlaylistManagerStatus.SAVING)
				|| (status == PlaylistManagerStatus.EXPANDING));
	}

	static Playlist getPlaylist() {
		return Audio571478_PlaylistManager.lastPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio571478_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (maxAgeMillisecs > 0 fails), so
	 * any cached file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio571478_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return loadIntent;
	}

	/**
	 * commit() writes synchronously, so the stored status is already updated when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;

		android.content.SharedPreferences preferences =	getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_SETTING, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one doing the save, so it is left running. Only a load
		// in progress is marked cancelled.
		if (this.status != PlaylistManagerStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, which handles queued intents one at a time in
		// arrival order.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60 * 60 * 1000);  // By default, reject cached playlists older than 1 day
				if ((filename != null) && !"".equals(filename)) {
					Playlist myPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel check looks at the flag and at both workers. An expander left
					// cancelled by an earlier EXPAND also makes this load report
					// CANCELLED_LOADING.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If there is a playlist, then loading is successful
						if (myPlaylist != null) {

							if (myPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast, which delivers later on the main
								// thread, so receivers calling getPlaylist see this playlist.
								Audio571478_PlaylistManager.lastPlaylist = myPlaylist;
								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, myPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// loadPlaylist leaves a status such as STALE or NOT_FOUND, and it is
							// sent so that receivers can tell why no playlist came back.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename ends here without touching the file system.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist playlist = Audio571478_PlaylistManager.lastPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					int filesArrayResourceID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesArrayResourceID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsArrayResourceID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesArrayResourceID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename still passes the empty-string test. If the boolean extra is
					// true, savePlaylist then rejects the null name and reports ERROR_SAVING after
					// the expansion has succeeded.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

					Playlist expandedPlaylist;

					// Returns before any builder is created, so this.expander keeps whatever an
					// earlier request left in it.
					if (this.cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources myResources = getResources();
						if (myResources != null) {
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] filenames = myResources.getStringArray(filesArrayResourceID);
								String[] titles = myResources.getStringArray(titlesArrayResourceID);
								String[] descriptions = myResources.getStringArray(descriptionsArrayResourceID);
								String[] trackTypes = myResources.getStringArray(trackTypesArrayResourceID);

								// Metadata is copied from the loaded playlist. The tracks come
								// only from the resource arrays.
								this.expander.artist = playlist.artist;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.album = playlist.album;
								this.expander.description = playlist.description;
								this.expander.activityClassName = playlist.activityClassName;

								expandedPlaylist = this.expander.addTracks(filenames, titles,  descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Cancellation checked after the build takes priority over a built result, so
					// a playlist finished after cancel is thrown away.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);

						// AudioService is told before the broadcast and before lastPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio571478_PlaylistManager.lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving right after expanding moves the status from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever the static slot holds. A null slot or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(Audio571478_PlaylistManager.lastPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before it is queued, so a cancel
		// can reach a load or expansion already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// The cancel intent is still passed to super below and queued, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// AudioService hears about the playlist only after it passes the age check and the
				// status is FRESH.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.isFailed()) {
					// Loader was cancelled or failed; the caller reports a cancel
					if (this.loader.isFailed())
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					return playlist;
				} else {
					// The time is taken before load. A timestamp in the future gives a negative
					// age, which counts as stale. Example: with maxAgeMillisecs 86400000 (one
					// day), a file stamped 90000000 ms before now is STALE and null is
					// returned.
					long age = now - this.loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistManagerStatus.STALE);
						return null;
					}
				}

				playlist = this.loader.getPlaylist(this);

				setStatus(PlaylistManagerStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure path, including a null playlist, a null or empty filename, and an IOException,
	 * falls through to the ERROR_SAVING lines at the end. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replacing this.loader with the saving loader means onDestroy and onStartCommand see
			// and act on this loader during the save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status name is read from the field, so callers must call setStatus first. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

}
