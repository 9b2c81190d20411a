/*
 * IntentService that loads one cache file per request on its worker thread and registers the
 * resulting map with AudioCacheService. It reports the outcome by a local broadcast whose action
 * ends in the result name.
 */
package com.soltevo.hamid_kasri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and answers LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 * Requests run one after another, in order. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        // getFileStreamPath resolves the name in the app's private files folder.
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file is absent; a read or parse failure gives ERROR and
        // registers nothing.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver can match the answer to its request.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
