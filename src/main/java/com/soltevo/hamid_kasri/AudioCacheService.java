/*
 * Keeps an in-memory map of downloaded audio entries for one named cache file at a time, and
 * coordinates separate services that download, save, load and update those files. Requests arrive
 * as start intents or as controller calls, and work is handed to other services by intent. Their
 * results come back as in-process broadcasts, handled by four inner receivers that update the
 * active map and rebroadcast status for the UI. The shared fields currentFilename, savingFilename,
 * loadingFilename, queuedUrls and activeDownloads tie these asynchronous steps together: the
 * download counter keeps the service in the foreground until it drops to zero, and then any
 * unsaved changes are written. A static registry holds maps by filename for the whole process,
 * beyond any one service instance.
 */
package com.soltevo.hamid_kasri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service, driven by action intents in onStartCommand, and as a bound one
 * that hands itself out through ServiceBinder. onCreate must run before any receiver or broadcast
 * helper is used, because it sets localBroadcast and notificationManager and registers the four
 * receivers.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private NotificationManager notificationManager;
    /**
     * Created once by getDownloadNotification and reused for every download notification, so each
     * caller sets the content it needs before building.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service started or saw a DOWNLOADING broadcast for. It is set back to
     * null whenever it becomes empty, so every reader checks for null first, as isQueued does.
     */
    private Set<String> queuedUrls;

    // registry of cache maps, in case this was to be reused,
    // for example in case of config change
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is in cacheMap. The empty string means no file has been
     * selected yet; in that case select merges the current entries into the first file's map if
     * the registry already holds one.
     */
    private String currentFilename = "";
    /**
     * Name of the file a save was last started for, or empty. While it is set, startSaver refuses
     * a second save of the same name, and the saver receiver accepts only results that match it.
     */
    private String savingFilename;
    /**
     * The same guard for loads: startLoader skips a name equal to it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results for plain loads are acted on only when their filename
     * matches.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends. The saver receiver starts it after any SAVED,
     * CANCELLED or ERROR result and then empties it.
     */
    private String pendingFilename = "";
    /**
     * Counts downloads not yet ended. It rises in download and falls on each counted completion,
     * cancel or error. When it reaches zero it is clamped there, the current cache is saved if it
     * changed, and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Compared by hasUnsavedChanges. lastChangeTime moves on every map status change and on each
     * load or merge; lastSaveTime moves only when the saver reports SAVED for the name in
     * savingFilename.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcast;

    /**
     * Optional extra listener. statusCallback forwards each status change to it after the local
     * broadcast has gone out.
     */
    private StatusListener statusListener;

    /**
     * Given to each map this service creates or adopts. It turns the map's file deletion result
     * into a DELETED broadcast carrying the key and path, or into an error broadcast whose message
     * names the path.
     */
    private AudioCacheMap.EntryDeleteListener fileDeleteListener = new AudioCacheMap.EntryDeleteListener() {
        @Override
        public void onEntryDeleted(final String ownerKey, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(ownerKey, path);
            } else {
                broadcastErrorMessage(ownerKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Handles results from the saver service. All three outcomes clear savingFilename and then
     * start any pending load, so a load requested during a save runs once the save is over. Only
     * SAVED updates lastSaveTime, so after a cancel or error hasUnsavedChanges stays true and the
     * next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Results for any other name, such as one from a save started before a newer one,
                // are ignored.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // get the timestamp of last save operation
                    lastSaveTime = System.currentTimeMillis();
                    // broad cast
                    broadcastSaved(filename);
                    // reset
                    savingFilename = "";
                    // process the pending filename, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // process the pending filename, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The generic error carries an empty FILE extra, so listeners cannot tie it to
                    // any one cache entry.
                    broadcastError();
                    savingFilename = "";
                    // process the pending filename, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from the loader service, which runs in two modes told apart by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    // Merge loads come from mergeCache and fold another file's registered map into
                    // the active one. Plain loads are accepted only for the current file. For
                    // those, switchToFile runs before loadingFilename is cleared, so if the
                    // registry has no map for the name, the startLoader call inside switchToFile
                    // sees the same loadingFilename and does not start a second load.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge of the current file itself is skipped, since its map is already
                        // the active one.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            // Only a map already in the static registry is merged. If none is
                            // there, nothing is deleted or marked, merged stays false and no
                            // LOADED broadcast goes out.
                            AudioCacheMap map = getCacheMap(filename);
                            // if we have entry for this filename in registry cache, it might have been loaded fully into memory,
                            // so we will merge with the current instance before deleting the file
                            if (map != null) {
                                if (map != null) {
                                    // re-assign the listeners
                                    map.onDeleteListener = fileDeleteListener;
                                    // The adopted map gets this service's listeners, so its later
                                    // status changes and deletions reach this instance.
                                    map.statusListener = statusCallback;
                                    // merge
                                    if ((map != cacheMap) && (cacheMap != null)) {
                                        // The active map's entries are folded into the registered
                                        // map. That map then becomes the active one and is stored
                                        // under currentFilename, so the merged data lives on under
                                        // the current name.
                                        map.mergeFrom(cacheMap);
                                    }
                                    // register the merged instance
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // delete the file
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // The merged file is removed asynchronously and the result is
                                // ignored. Whether or not the file existed, its name is then
                                // marked not found, so mergeCache will not ask for it again.
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(path);
                                }
                                // mark that this file doesn't exist, so we don't attempt loading it again
                                markNotFound(AudioCacheService.this, filename);

                                // remove the merged entry from the registry cache
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    // Dropping the old name from the registry keeps a later
                                    // getCacheMap call for that name from returning this same map.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping the change time makes hasUnsavedChanges true, so the merged
                            // entries are written out by the next save of the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // set the loaded cache as selected one
                        switchToFile(filename, true);
                        // clear any pending file to load because we just loaded one
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // set the change time to now, so a save will be attempted
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast
                        broadcastLoaded(filename);
                        // clear the loading filename
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Cancels and plain errors are reported only for the load this service is waiting
                // on. Clearing loadingFilename lets the same name be loaded again later.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so it is not requested again. A missing plain
                // load is reported as a generic error, but only if it is the load being waited on.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped with no broadcast and no mark, so a later
                // mergeCache call may ask for the same file again.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles progress and result broadcasts from the file downloader. Each branch acts only when
     * the download belongs to the current cache file or the active map already has an entry for
     * its key. The AUDIO_CACHE_FILENAME extra decides which file a download belongs to, and
     * downloads that belong to another file are passed on to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file "a" was current but reported after a switch
            // to "b" gives false here, so its DOWNLOADED result is forwarded to the updater for
            // "a".
            boolean isForCurrentFile = ((filename != null) && filename.equals(currentFilename));

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // make sure the entry is still valid
                    if (isForCurrentFile || cacheMap.hasEntry(ownerKey)) {
                        // The DOWNLOADING state goes into the map before the UI broadcast, so
                        // listeners that query the map on receipt see the new state.
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // broadcast as downloading
                        cacheMap.setState(ownerKey, CacheItem.CacheState.DOWNLOADING);
                        // Recording the key makes isQueued true for it, so its later result is
                        // counted as a completion even when the key arrives from the downloader
                        // rather than from download.
                        addQueued(ownerKey);

                        // now notify any ui elements
                        broadcastDownloading(ownerKey, path);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // make sure the entry is still valid
                    if (isForCurrentFile || cacheMap.hasEntry(ownerKey)) {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // broadcast as downloaded
                        cacheMap.setAvailable(ownerKey, true);
                        cacheMap.setState(ownerKey, CacheItem.CacheState.DOWNLOADED);

                        // process the intent to autoplay the downloaded file, if any
                        boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent fires only once the file is in place. A
                        // CanceledException from a sender that has been cancelled is swallowed.
                        if (autoplay) {
                            PendingIntent piAutoplay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (piAutoplay != null) {
                                try {
                                    piAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // count this as completed, if it belongs to the current cache or was queued here
                        boolean count = isForCurrentFile || isQueued(ownerKey);
                        // The count decision above is taken before the key is removed here,
                        // because isQueued would be false afterwards.
                        if (queuedUrls != null) {
                            queuedUrls.remove(ownerKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // now notify any ui elements
                        broadcastDownloaded(ownerKey, path);

                        if (count) {
                            activeDownloads--;
                        }
                        // When the last counted download ends, the counter is clamped at zero, the
                        // cache is saved only if it changed, and the foreground notification is
                        // removed. Example: with two downloads queued, the first DOWNLOADED takes
                        // the count from 2 to 1 and does nothing more; the second takes it to 0
                        // and triggers the save.
                        if (count && (activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }

                    // the download belongs to another cache file, so let the updater store the record there
                    if (!isForCurrentFile) {
                        // The updater gets every extra of the downloader broadcast plus the cache
                        // filename, KEY and PATH, and all three must be non-empty or nothing is
                        // forwarded. This runs even when the active map also holds the key, so
                        // both the active map and the other file's record are updated.
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0)) {
                            if ((ownerKey != null) && (ownerKey.length() > 0)) {
                                if ((path != null) && (path.length() > 0)) {
                                    Intent intentUpdate = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    intentUpdate.putExtras(intent.getExtras());
                                    intentUpdate.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                                    intentUpdate.putExtra("com.example.player.extra.KEY", ownerKey);
                                    intentUpdate.putExtra("com.example.player.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // make sure the entry is still valid
                    if (isForCurrentFile || cacheMap.hasEntry(ownerKey)) {
                        // get the progress
                        long bytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        // Both counts default to 0 when the downloader leaves them out.
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);

                        // get the file name from the path
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // The notification text is the last path segment. Example: "/cache/a1.mp3"
                        // gives "a1.mp3". A path using only backslashes is split at the last one,
                        // a path with neither separator is used whole, and a null or empty path
                        // leaves the text empty.
                        String title = "";
                        if (!TextUtils.isEmpty(path)) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                title = path.substring(pos + 1);
                            } else {
                                title = path;
                            }
                        }

                        // display progress notification
                        Notification notification = getDownloadNotification()
                                .setContentText(title)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // The byte counts are cast to int for the progress bar. The id is the same
                        // one download passes to startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // make sure the entry is still valid
                    if (isForCurrentFile || cacheMap.hasEntry(ownerKey)) {
                        // mark as cancelled
                        cacheMap.setState(ownerKey, CacheItem.CacheState.CANCELLED);
                        // count this as completed, if it belongs to the current cache or was queued here
                        boolean count = isForCurrentFile || isQueued(ownerKey);
                        if (queuedUrls != null) {
                            queuedUrls.remove(ownerKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        // A cancelled download is counted like a finished one, so cancelling the
                        // last active download still saves the cache and leaves the foreground. No
                        // DOWNLOADED broadcast goes out and the entry is not marked available.
                        if (count) {
                            activeDownloads--;
                        }
                        if (count && (activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // make sure the entry is still valid
                    if (isForCurrentFile || cacheMap.hasEntry(ownerKey)) {
                        // broadcast as error
                        cacheMap.setState(ownerKey, CacheItem.CacheState.ERROR);

                        // get the error message, if any
                        String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the entry key so the UI
                        // can show it. Without one, the generic error with an empty FILE extra is
                        // sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.example.player.extra.FILE", ownerKey);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            // send a generic error
                            broadcastError();
                        }

                        // count this as completed, if it belongs to the current cache or was queued here
                        boolean count = isForCurrentFile || isQueued(ownerKey);
                        if (queuedUrls != null) {
                            queuedUrls.remove(ownerKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        if (count) {
                            activeDownloads--;
                        }
                        if (count && (activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads finished for cache files
     * other than the current one. Completions are counted only for keys in queuedUrls; updates for
     * keys not queued are still broadcast but leave activeDownloads alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.KEY");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");

                    // process the intent to autoplay the downloaded file, if any
                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    // Autoplay is honoured from the updater's result as well, read from the same
                    // extras the downloader broadcast uses.
                    if (autoplay) {
                        PendingIntent piAutoplay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (piAutoplay != null) {
                            try {
                                piAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // count this as completed
                    if (isQueued(ownerKey)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(ownerKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // The DOWNLOADED broadcast goes out before the counter falls, so listeners
                        // hear of this file before any save that follows.
                        broadcastDownloaded(ownerKey, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // we've updated a file we didn't request, but still broadcast it
                        // to let the client handle it
                        broadcastDownloaded(ownerKey, path);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater free a counted slot without any broadcast to
                // the UI.
                final String ownerKey = intent.getStringExtra("com.example.player.extra.KEY");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // count this as completed
                    if (isQueued(ownerKey)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(ownerKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String ownerKey = intent.getStringExtra("com.example.player.extra.KEY");
                if ((ownerKey != null) && (ownerKey.length() > 0)) {
                    // count this as completed
                    if (isQueued(ownerKey)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(ownerKey);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installed on the active map as its status listener. Each change moves lastChangeTime
     * forward, which makes hasUnsavedChanges true; the change is then broadcast locally and passed
     * to statusListener if one is set.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Created when the instance is built, using fileDeleteListener. That field is declared above
     * this one and so is already set, since Java runs field initializers in order. The status
     * listener is added in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

    /**
     * Creates the process-wide registry on first use. A null map removes the name, and a null or
     * empty name is ignored. Being static, the registry is shared by every instance of the service
     * in the process.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Saves only when something changed since the last reported save, and always to
     * currentFilename. With no current file, startSaver does nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            // save changes
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the flag that mergeCache reads: the preference key "notfound_" plus the filename, in
     * the private preferences file named AudioCacheService. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the filename travels in the intent; the map is placed in the static registry under that
     * name first. savingFilename is set before the saver starts, so a second call for the same
     * name is skipped until the saver receiver clears it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // skip if the same file is already being saved
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFilename)) {
            Intent intentNew = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intentNew.putExtra("com.example.player.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intentNew);
        }
    }

    /**
     * Each broadcast helper sends an in-process intent with CATEGORY_DEFAULT. A receiver's filter
     * must list that category to match, because every category of an intent has to be in the
     * filter.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", from);
        intent.putExtra("com.example.player.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", from);
        intent.putExtra("com.example.player.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", from);
        intent.putExtra("com.example.player.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * status must not be null, since its name() is read.
     */
    private void broadcastStatus(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.STATUS", status.name());
        intent.putExtra("com.example.player.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String ownerKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.player.extra.FILE", ownerKey);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sets up what every other method relies on: the local broadcast manager, the notification
     * manager, the low-importance channel, a map with statusCallback attached, and the four
     * receivers. Each receiver is registered only if its field is still null, so registration
     * happens once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // get the broadcast receiver
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // initialize the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create the notification channel, if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API level O on, notifications need a channel. This one uses the same
            // "audio_cache" id as getDownloadNotification, is hidden on the lock screen, and has
            // no badge, lights or vibration.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // initiate the map and its callbacks
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // A map that is missing or is the shared EMPTY instance is replaced with a fresh one,
            // so the status listener below is not attached to the shared EMPTY instance.
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // register downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // register saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // The saving and loading guards start empty, so the first save or load of any name
                // is accepted.
                savingFilename = "";
            }
        }

        // register loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // register the updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // intent and its action must not be null, since the action is read and compared directly.
        // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given, and with
        // ONLY_IF_CHANGED set a save runs only if hasUnsavedChanges is true. START and SET_ITEM do
        // nothing beyond starting the service, and unknown actions are ignored.
        final String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            final PendingIntent piAutoplay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, piAutoplay);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteFromCache(fromUri);
        }

        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients call the
        // controller methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // de-register downloader receiver
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // de-register saver receiver
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        // de-register loader receiver
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // de-register updater receiver
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started before the map is dropped, because startSaver registers the map
        // under currentFilename. The listeners are then detached so the registered map no longer
        // calls back into this destroyed instance.
        saveCurrentCache();

        if (cacheMap != null) {
            // remove listeners
            cacheMap.statusListener = null;
            cacheMap.onDeleteListener = null;
        }
        // clear up cache reference
        cacheMap = null;
        super.onDestroy();
    }

    private boolean hasUnsavedChanges() {
        // Example: a status change at time 1500 after a save reported at 1200 gives true; a SAVED
        // result at 1600 makes it false until the next change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder is made once, and its channel id must match the one created in onCreate. Ongoing
     * keeps the notification from being swiped away, and onlyAlertOnce keeps repeated progress
     * updates silent.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            String CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves whatever map is active under the given name, even if that name is not currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet ignores a key already present, so a key is held once however often it is added.
     */
    private void addQueued(String key) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    /**
     * The controller methods below all act on the active map. Once onDestroy has cleared it, they
     * do nothing or return false, an empty path or an empty item.
     */
    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    @Override
    public boolean hasEntry(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasEntry(key);
        }
        return result;
    }

    @Override
    public boolean isInCache(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    @Override
    public String getCachePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    @Override
    public void setAvailable(String key, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, available);
        }
    }

    /**
     * Returns false when nothing is queued or the key is null.
     */
    final boolean isQueued(String key) {
        return (queuedUrls != null) && (key != null) && queuedUrls.contains(key);
    }

    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent piAutoplay) {
        boolean result = false;

        // start the download, if we don't have it in cache
        if (isQueued(key)) {
            // just report success assuming the file is just being downloaded
            result = true;
        } else {
            // display download notification
            Notification notification = getDownloadNotification()
                    .setContentText("")
                    .build();

            if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
                // test if the entry record is marked as available, and if the file is there
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    File saved = new File(path);
                    if (saved.exists()) {
                        // broadcast as available
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        // now notify any ui elements
                        Intent intent = new Intent();
                        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.player.extra.FROM_URI", key);
                        intent.putExtra("com.example.player.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(intent);

                        result = true;
                    }
                }
                if (!result && CachePolicy.isAllowed()) {
                    // The counter and foreground state are raised only for a download that is
                    // really queued, since only that one ends in an event that lowers them.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                    // make sure the target directory exists
                    File targetDir = new File(cacheMap.getDirectory());
                    targetDir.mkdirs();

                    // generate target path
                    String targetPath = cacheMap.generatePath(key);
                    cacheMap.setPath(key, targetPath);

                    Intent intentNew = new Intent(this, FileDownloader.class);
                    intentNew.putExtra("com.example.player.extra.FROM_URI", key);
                    intentNew.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(key));
                    intentNew.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                    intentNew.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                    intentNew.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intentNew.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                    if (piAutoplay != null) {
                        intentNew.putExtra("com.example.player.extra.AUTOPLAY_INTENT", piAutoplay);
                    }
                    // The downloader is always told not to overwrite and to reject text/html
                    // responses. The current filename sent above comes back in the downloader's
                    // broadcasts, where the receiver uses it to decide whether a result belongs to
                    // the current file.
                    intentNew.putExtra("com.example.player.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intentNew.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intentNew);

                    // The key is queued only after the request is sent, so isQueued turns true
                    // only for a download actually started here.
                    addQueued(key);
                    result = true;
                }
            }
        }

        return result;
    }

    // non-current filenames are marked in the shared preferences
    public void mergeCache(String filename) {
        // filename must not be null, since its length is read directly. A name marked not found
        // earlier is skipped, as is the current file; otherwise the loader runs in merge mode, and
        // the merge branch of the loader receiver handles its result. Merge loads bypass
        // startLoader and leave loadingFilename unchanged.
        boolean loadable = (filename.length() > 0);
        if (loadable) {
            // test if we dealt with this file before
            boolean seen = false;
            String key = filename;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    seen = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!seen) {
                // if it's the current filename, we just ignore it
                if (!filename.equals(currentFilename)) {
                    Intent intentNew = new Intent(this, AudioCacheLoader.class);
                    intentNew.putExtra("com.example.player.extra.FILENAME", filename);
                    intentNew.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                    startService(intentNew);
                }
            }
        }
    }

    /**
     * With no registered map for the name, a fresh map is registered, a load of the file is
     * started, and allowMerge has no effect. With a registered map, that map gets this service's
     * listeners and, if allowed, the active map's entries before it replaces cacheMap. In both
     * cases currentFilename changes last.
     */
    private void switchToFile(String filename, boolean allowMerge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // we have nothing in registry, so we can just create a new map
            cacheMap = new AudioCacheMap(fileDeleteListener);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);

            startLoader(filename);
        } else {
            // re-assign the listeners
            map.onDeleteListener = fileDeleteListener;
            map.statusListener = statusCallback;

            // merge the old state into the new one, if allowed
            if (allowMerge && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            // update the active map instance
            cacheMap = map;
        }
        // assign the current filename
        currentFilename = filename;
    }

    /**
     * Skips null, empty and the name already loading. loadingFilename is set before the loader
     * starts, so the loader receiver can recognise this load's results.
     */
    final void startLoader(String filename) {
        boolean loadable = (filename != null) && (filename.length() > 0);
        if (loadable) {
            // make sure the new filename is not the same as a currently loading one
            if (!filename.equals(loadingFilename)) {
                Intent intentNew = new Intent(this, AudioCacheLoader.class);
                intentNew.putExtra("com.example.player.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intentNew);

                // if it's the pending filename, clear it
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    // save the cache to file before switching to the next cache
    public void select(String filename) {
        // filename must not be null. Selecting the current file does nothing. Switching away from
        // a named file registers and saves the old map first, with no merge. Leaving the unnamed
        // start state merges the entries gathered so far into the new file's registered map, if it
        // has one.
        boolean loadable = (filename.length() > 0);
        if (loadable) {
            if (cacheMap != null) {
                if (!filename.equals(currentFilename)) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        // register the current cache map in the registry, in case the process was to be
                        // re-used, for example in case of config change
                        registerCacheMap(currentFilename, cacheMap);

                        // now save the current cache map
                        saveCache(currentFilename);
                        switchToFile(filename, false);
                    } else {
                        switchToFile(filename, true);
                    }
                }
            } else {
                switchToFile(filename, false);
            }
        }
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A cancel is sent only for a download still QUEUED or DOWNLOADING. The downloader receiver
     * handles the CANCELLED broadcast, marking the entry and lowering the counter.
     */
    public void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intentCancel = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intentCancel.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intentCancel.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intentCancel.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intentCancel);
            }
        }
    }

    /**
     * Returns true as soon as the policy allows and the entry is cached, before the asynchronous
     * delete finishes, and also when the stored path is empty. The real outcome arrives as a
     * DELETED or error broadcast. If the file is already gone, the entry is reset at once with no
     * broadcast.
     */
    public boolean deleteFromCache(final String key) {
        boolean result = false;

        // delete the file from the cache, if we have it, AND we're allowed to do it
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (CachePolicy.isAllowed() && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File saved = new File(path);
                    if (saved.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setAvailable(key, false);
                                    cacheMap.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setAvailable(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
}
