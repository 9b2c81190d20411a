/*
 * Runs SetRingtoneService's request handling directly and checks both outcomes through the local
 * broadcasts it sends. A bundled asset becomes the default ringtone with the asset's byte count. A
 * remote file that can't be fetched gives an error and leaves the alarm default unset. request()
 * builds each intent from the screen's own playlist.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Test
    public void setsAnAssetAsRingtoneAndAnswersErrorForAnItemItCannotCopy() throws IOException {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter must hold every category a broadcast carries, so adding DEFAULT lets broadcasts
        // that carry it match as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // Audio571477's own list: tone_a.mp3 (asset), tone_e.mp3, a remote file never downloaded, a stream.
        Playlist playlist = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio571477_track_files, R.array.Audio571477_track_titles,
                R.array.Audio571477_track_descriptions, R.array.Audio571477_track_types).build();
        // create() runs only onCreate; the test calls onHandleIntent itself, so each request is
        // finished on this thread before the next line.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        service.onHandleIntent(request(playlist, 0, RingtoneManager.TYPE_RINGTONE));
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so the answer
        // reaches the receiver only after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The default ringtone is the MediaStore copy of the asset.
        assertEquals(length(context.getAssets().open("audio/tone_a.mp3")),
                length(context.getContentResolver().openInputStream(ringtone)));

        // The remote file, never downloaded, is read from its address, where no server runs here.
        service.onHandleIntent(request(playlist, 2, RingtoneManager.TYPE_ALARM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(1));
        // Null shows the failed request set no alarm default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    private Intent request(Playlist playlist, int index, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(index));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        return intent;
    }

    /**
     * Counts bytes one read at a time to end of stream and closes the stream even when a read
     * fails; equal counts show the copy has the asset's size, not that the bytes match.
     */
    private static long length(InputStream in) throws IOException {
        try {
            long length = 0;
            while (in.read() != -1) {
                length++;
            }
            return length;
        } finally {
            in.close();
        }
    }
}
