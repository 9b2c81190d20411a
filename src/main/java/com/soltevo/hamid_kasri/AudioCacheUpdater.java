/*
 * IntentService that marks one key as downloaded at a given path inside a named cache file, on its
 * worker thread and in the foreground like AudioCacheSaver. It echoes the whole request in a local
 * broadcast whose action ends in the result.
 */
package com.soltevo.hamid_kasri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: in its registered map if there is one, else in the file's own entries. Answers
 * SAVED (with all request extras), CANCELLED (bad request) or ERROR. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        String result = "CANCELLED";
        // Any other action, or a missing or empty file name, key or path, leaves the result
        // CANCELLED and writes nothing.
        if ("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0)) {
            try {
                File file = getFileStreamPath(filename);
                // Using the registered map when there is one keeps its in-memory entries and
                // listeners in step with the file; otherwise the file is loaded, or a new map is
                // started when the file is absent.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setAvailable(key, true);
                // The state is set last, so a registered map's status listener ends on DOWNLOADED
                // after the earlier notices.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
        stopForeground(true);
    }
}
