/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * folder and sound type. setSound then opens the audio through openAudio, writes it into the
 * type's public folder with copy, registers it with MediaStore and makes it the default. setSound
 * closes the input and copy closes the output, so neither stream outlives a request. An
 * IOException or SecurityException from any step is logged and reported as the error broadcast.
 */
package com.soltevo.hamid_kasri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound. The item's audio (a bundled
 * asset, the file AudioCacheService downloaded, or the remote file) is copied to the shared Ringtones,
 * Notifications or Alarms folder and registered with MediaStore (through MediaStore itself from
 * API 29, as a file before), then made the default with RingtoneManager. The outcome is the local
 * broadcast RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.soltevo.hamid_kasri.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.soltevo.hamid_kasri.SetRingtoneService.AUDIO_FOLDER";
    /** A RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.soltevo.hamid_kasri.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.soltevo.hamid_kasri.SetRingtoneService.ERROR";
    /** The cache file both screens select on AudioCacheService; its map holds every download. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays null when setSound throws, so that the error broadcast is chosen below.
        Uri soundUri = null;
        try {
            soundUri = setSound(item, folder, type);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
        }

        // A null uri covers both a thrown failure and a MediaStore insert that returned no row.
        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category on an
        // intent has to appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process see the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the MediaStore uri now set as the default sound of the type, or null when MediaStore
     * took no row.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Opened before the try, so when opening throws there is nothing to close.
        InputStream in = openAudio(item, folder);
        try {
            // The name is the uri's last path segment: for example "sounds/bell.mp3" gives
            // "bell.mp3". It names both the MediaStore row and the copied file.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = getDirectory(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension, for example ".mp3"; guessContentTypeFromName returns
            // null for an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three kind flags is true for a known type. An unknown type sets
            // none of them, yet getDirectory still sends it to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri soundUri;
            // API 29 is Android 10, where scoped storage applies and the DATA path is no longer
            // written by the app.
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore creates the file in the shared folder and hands out
                // its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    // Nothing is copied unless the row exists; a null insert leaves soundUri null
                    // and the request ends in the error broadcast.
                    copy(in, getContentResolver().openOutputStream(soundUri));
                }
            } else {
                // Before API 29 the file is written straight into the public folder. A write the
                // app may not make fails with an IOException, which onHandleIntent catches.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws instead.
                dir.mkdirs();
                // A copy with the same name overwrites the earlier file in place.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                // DATA ties the row to the file's absolute path, and the delete below matches on
                // that path.
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A copy set before under the same path replaces its old row.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                soundUri = getContentResolver().insert(contentUri, values);
            }
            if (soundUri != null) {
                // Only a row that exists becomes the default. setActualDefaultRingtoneUri writes a
                // system setting, which can throw SecurityException when the app may not write
                // settings.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            }
            return soundUri;
        } finally {
            // Closes the source on every path, including when the insert returned null and nothing
            // was read.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It always closes out and leaves in to the
     * caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read can return fewer bytes than the buffer holds, so only count bytes are written
            // each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * An asset is opened at folder + "/" + uri (the uri alone when the folder is empty), as the
     * screens do; any other item is read from the cache service's file, else from its address.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String key = item.uri;
            if (folder != null && !"".equals(folder)) {
                key = folder + "/" + key;
            }
            return getAssets().open(key);
        }
        // When this returns null, the item is read from its address.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        if (cacheMap != null) {
            CacheItem cacheItem = cacheMap.getItem(item.uri);
            // An entry that is not marked downloaded also falls through to the remote address.
            if (cacheItem.downloaded) {
                return new FileInputStream(cacheItem.path);
            }
        }
        // Opening the remote URL can block, which is acceptable because onHandleIntent runs off
        // the main thread.
        return new URL(item.uri).openStream();
    }

    /**
     * Any type other than notification or alarm, including TYPE_RINGTONE and unknown values, maps
     * to the Ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
