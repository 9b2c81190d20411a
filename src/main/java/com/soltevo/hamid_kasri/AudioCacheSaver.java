/*
 * IntentService that saves the in-memory cache map registered under a file name into the app file
 * of that name. It takes one request at a time on its worker thread and reports SAVED, CANCELLED
 * or ERROR by a local broadcast carrying the file name. Each start puts the service in the
 * foreground with a low-importance notification, which it removes once the request is handled.
 */
package com.soltevo.hamid_kasri;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that app file
 * and answers SAVED, CANCELLED (no such map) or ERROR. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    /** Foreground notification id of the cache workers; differs from AudioCacheService's own. */
    static final int NOTIFICATION_ID = 0x0ACE;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the request is queued for the worker, so each start reaches
        // the foreground without waiting for earlier requests.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
        // true also removes the notification once the request is done.
        stopForeground(true);
    }

    /** Puts a cache worker in the foreground, as a service started with startForegroundService must. */
    static void startInForeground(Service service) {
        String channelId = "audio_cache";
        // Channels exist only from Android O; creating a channel that already exists leaves it as
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }
}
