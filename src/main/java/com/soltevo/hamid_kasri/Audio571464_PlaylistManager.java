/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome to in-process receivers through
 * LocalBroadcastManager. A playlist that loads or expands successfully is kept in a static field
 * shared by all instances, and a SAVE request writes whatever that field holds, so a load or
 * expand has to succeed first. Each call to setStatus also writes the status into a private
 * SharedPreferences entry, which the static isLoading, isSaving and isExpanding checks read
 * through any ContextWrapper. A CANCEL intent is handled in onStartCommand before it is queued; it
 * flags the running loader or builder so that the worker reports a cancelled result.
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

public class Audio571464_PlaylistManager extends IntentService {
  /**
   * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
   * and cancel them, while onHandleIntent creates and uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent, which also stops the service. Work that runs later in this
   * instance sees the flag and reports a cancelled result.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance, which IntentService stops once its queue drains.
   * SAVE and EXPAND both read it.
   */
  private static Playlist currentPlaylist;

  static Intent createLoadIntent(final Context context, final String fileName) {
    Intent intent = new Intent("com.example.hamid_kasri.Audio571464.PlaylistManager.action.LOAD", null,
        context, Audio571464_PlaylistManager.class);
    intent.putExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
    // however old it is.
    intent.putExtra("com.example.hamid_kasri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Audio571464_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  public static String getActionPrefix() {
    return "com.example.hamid_kasri.Audio571464.PlaylistManager.";
  }

  /**
   * A status of EXPANDING makes isLoading, isSaving and isExpanding all return true.
   */
  static boolean isExpanding(final ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper wrapper) {
    PlaylistManagerStatus status = readStatus(wrapper);

    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper wrapper) {
    PlaylistManagerStatus status = readStatus(wrapper);

    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. The stored string only ever comes from
   * setStatus via name(), so valueOf can parse it back.
   */
  static PlaylistManagerStatus readStatus(final ContextWrapper wrapper) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(
            "com.example.hamid_kasri.Audio571464" + ".PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }

    return status;
  }

  public Audio571464_PlaylistManager() {
    super("Audio571464_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The CANCEL check runs here because onHandleIntent processes intents in sequence, so a CANCEL
   * queued behind a LOAD would only reach the worker after that LOAD had finished.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.example.hamid_kasri.Audio571464.PlaylistManager.action.CANCEL".equals(action)) {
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

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // The loader is not marked cancelled while a save is in progress, so shutting down does not
    // interrupt a save.
    if (status != PlaylistManagerStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.example.hamid_kasri.Audio571464.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);

        final String fileName = intent.getStringExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME");
        // The one-day default (86400000 ms) applies only when the extra is absent;
        // createLoadIntent always sets it to 0.
        final long maxAgeMillisecs = intent.getLongExtra("com.example.hamid_kasri.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // Cancellation is checked before the result, so a playlist that finished loading just as
          // CANCEL arrived is discarded and reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast
                .setAction("com.example.hamid_kasri.Audio571464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast
                  .setAction("com.example.hamid_kasri.Audio571464.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist changes only on success, so a failed load keeps the previous
              // playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if ("com.example.hamid_kasri.Audio571464.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);

        final String fileName = intent.getStringExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME");
        // Saves the shared static playlist. If it is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      } else if ("com.example.hamid_kasri.Audio571464.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);

        Playlist parent = currentPlaylist;
        if (parent == null) {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // All four resource ids must be supplied: with the default 0, getStringArray throws
        // Resources.NotFoundException.
        final int filesResId = intent.getIntExtra("com.example.hamid_kasri.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.example.hamid_kasri.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.example.hamid_kasri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.example.hamid_kasri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String fileName = intent.getStringExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME");
        // A null fileName still passes the empty-string test, so saveAfterExpanding can be true
        // here. savePlaylist then rejects the null name with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.example.hamid_kasri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        String parentId = parent.id;
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, parent.id);
          return;
        } else {
          final Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the parent's id and name and copies its metadata, so the
            // expanded playlist keeps the parent's identity and only its tracks come from
            // resources.
            expander = new Playlist.PlaylistBuilder(parent.id, parent.name);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.artist = parent.artist;
              expander.imageUrl = parent.imageUrl;
              expander.album = parent.album;
              expander.description = parent.description;
              expander.activityClassName = parent.activityClassName;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // As with loading, cancellation takes priority over a playlist that was built anyway.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, parentId);
        } else if (playlist != null) {
          setStatus(PlaylistManagerStatus.EXPANDED);

          // AudioService gets the expanded playlist before the broadcast goes out to receivers.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast
                .setAction("com.example.hamid_kasri.Audio571464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // The expanded playlist is saved, not the one it was built from. Saving moves the status
          // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, fileName);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, parentId);
        }
      } else if ("com.example.hamid_kasri.Audio571464.PlaylistManager.action.CANCEL".equals(action)) {

      }
    }
  }

  /**
   * now is read before load, so age is measured from the start of the request. Example: a
   * timestamp of 1000, now 5000 and a max age of 3000 give an age of 4000, which is over the
   * limit, so the result is STALE. A negative age, meaning a timestamp in the future, is stale
   * too, and a max age of 0 skips the check.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!(loader.isCancelled() || loader.isFailed())) {
          long then = loader.timestamp;
          long age = now - then;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            playlist = null;
            setStatus(PlaylistManagerStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, final String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistManagerStatus.SAVING);

      // This replaces the loader field, so a CANCEL or onDestroy during the save acts on this
      // wrapper rather than on an earlier load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistManagerStatus.SAVED);

          Intent broadcast = new Intent();
          broadcast
              .setAction("com.example.hamid_kasri.Audio571464.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistManagerStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }

    }
  }


  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns. The
   * field keeps a copy for the broadcasts and for onDestroy.
   */
  private void setStatus(PlaylistManagerStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.example.hamid_kasri.Audio571464" + ".PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status goes in every error broadcast so receivers can tell the cause apart.
   * FILENAME and PLAYLIST_ID are added only when known.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcast = new Intent();
    broadcast
        .setAction("com.example.hamid_kasri.Audio571464.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.example.hamid_kasri.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

}
