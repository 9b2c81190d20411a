/*
 * Opens each audio screen under Robolectric and works a row's context menu as a user would: a long
 * press builds the menu, and an entry is picked by its group id. One test sets rows as ringtone,
 * notification and alarm sound through the write-settings and storage permission steps, and
 * refuses a live stream. The other downloads, deletes, cancels and then downloads and plays a
 * remote row, then rewinds, pauses and stops it. A stub server on port 8765 serves the remote
 * tracks, and a local receiver records the ringtone service's answers. tearDown closes every
 * opened screen, then the receiver, host and server.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.AudioStubServer;

/** The row context menu's sound and cache/playback jobs (groups 1-3, 11-19), on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RowMenuJobsTest {

    /**
     * Each test repeats all its steps for both screens in this order, inside one application.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = new ArrayList<>();
    static {
        SCREENS.add(Audio571477.class);
        SCREENS.add(Audio571478.class);
    }

    /**
     * Every opened controller is kept so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Actions of the ringtone service's broadcasts, in the order they arrive.
     */
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };
    private AudioStubServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Storage is marked as mounted before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Fixed port 8765. The alarm check reads the remote row's address from the list and
        // fetches it from this server.
        server = AudioStubServer.start(8765, null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only RINGTONE_SET and ERROR are recorded. The ringtone test counts them.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.shutdown();
        server.stop();
        // Runs last, once the host and server are down.
        AudioCacheService.registerCacheMap(AudioListAdapter.SHARED_CACHE_FILE, null);
    }

    @Test
    public void setsARowAsRingtoneNotificationAndAlarmAfterThePermissionsAndRefusesALiveStream() throws IOException {
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (Class<? extends AndromoActivity> type : SCREENS) {
            // Both screens share one application, so each round resets the state the last one
            // left. Write-settings goes back to its default mode, storage is denied, the three
            // sounds are cleared and the answers list is emptied.
            allowWriteSettings(AppOpsManager.MODE_DEFAULT);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            for (String setting : settings) {
                Settings.System.putString(host.app.getContentResolver(), setting, null);
            }
            answers.clear();
            AndromoActivity screen = open(type);
            int asset = row(screen, AudioItem.Type.ASSET);

            // Ringtone: the screen asks to write settings, opens the system's page, then asks for storage.
            select(screen, asset, 1);
            // Picking group 1 (ringtone) without write-settings first shows a dialog, and its
            // positive button leads on.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the click's handling run before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
            allowWriteSettings(AppOpsManager.MODE_ALLOWED); // the user's switch on that page
            // The page answers RESULT_CANCELED, yet the screen must go on to ask for storage. It
            // has to read the write-settings mode itself, not the result code.
            shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // Granted in the shadow first so any later permission check agrees with the result
            // array passed in.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            host.run();
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(0));

            // Notification and alarm sounds follow at once, now that both permissions are granted; the
            // alarm is a remote row never downloaded, so it is read from its address.
            select(screen, asset, 2);
            int remote = row(screen, AudioItem.Type.REMOTE);
            // Group 3 sets the alarm sound, here from the remote row.
            select(screen, remote, 3);
            host.run();
            // Ringtone, notification and alarm gave one answer each, and none of them was an
            // error.
            assertEquals(3, answers.size());
            assertFalse(answers.contains(SetRingtoneService.BROADCAST_ERROR));
            for (int t : types) {
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, t);
                assertNotNull(sound);
                assertTrue(sound.toString().startsWith("content://media/"));
            }
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
            // The alarm's content must match the served bytes byte for byte.
            try (InputStream served = new URL(item(screen, remote).uri).openStream();
                 InputStream copy = host.app.getContentResolver().openInputStream(alarm)) {
                assertArrayEquals(served.readAllBytes(), copy.readAllBytes());
            }

            // A live stream is refused with its toast, and no service is started.
            ShadowToast.reset();
            select(screen, row(screen, AudioItem.Type.LIVE), 3);
            // The refusal names the sound it was asked for, here the alarm.
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            // No service start is queued after the refusal.
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    @Test
    public void downloadsDeletesCancelsThenDownloadsAndPlaysARowAndRewindsPausesStopsIt() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            AudioCacheService cache = host.service(AudioCacheService.class);
            AudioService player = host.service(AudioService.class);
            // The cache is keyed by this address, so each state check below looks it up with url.
            int remote = lastRow(screen, AudioItem.Type.REMOTE);
            String url = item(screen, remote).uri;
            // The screen plays its first track as it opens: the user stops it first.
            assertTrue(screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop)));
            host.run();
            assertTrue(player.isStopped());

            // Download: the file lands in the cache and nothing plays.
            select(screen, remote, 12);
            // Right after the select the item is only QUEUED. The await then waits for the
            // download to finish.
            assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
            host.await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
            File file = new File(cache.getCachePath(url));
            // The cached file keeps the served file's name, so its size is compared with the stub
            // copy of that name under stubs/www/audio.
            assertEquals(new File("stubs/www/audio/" + file.getName()).length(), file.length());
            assertFalse(plays(player, url));

            // Delete from the cache: the file goes, and the row offers the downloads again.
            assertTrue(groups(screen, remote).contains(19));
            select(screen, remote, 19);
            host.await(() -> !cache.getCacheItem(url).downloaded);
            assertFalse(file.exists());
            assertTrue(groups(screen, remote).contains(12));

            // Cancel while queued: the system hands the downloader's intents over on the main thread
            // as they come, while its worker is still busy (paused here); it then finds the cancel.
            select(screen, remote, 12);
            // Built by hand so the test can reach its worker looper and hold it while intents
            // arrive.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
            // mServiceLooper is the private IntentService field holding the worker's looper, read
            // by reflection.
            ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper"));
            // Paused so both the download and the cancel are queued before the worker handles
            // either.
            worker.pause();
            // started() takes the download intent from the started-services queue and checks its
            // target. The cancel from group 13 is taken the same way next.
            downloader.get().onStartCommand(started(FileDownloader.class), 0, 1);
            select(screen, remote, 13);
            downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
            // The worker now runs both intents in order, and the download has to end CANCELLED.
            worker.idle();
            host.await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
            downloader.destroy();
            // Neither the finished file nor its ".part" file may remain.
            assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
            assertTrue(groups(screen, remote).contains(11));

            // Download and play: the download's autoplay intent starts the player on the cached file.
            select(screen, remote, 11);
            // Nothing plays right after the select. Playback may only start once the download
            // completes.
            assertFalse(plays(player, url));
            host.await(() -> plays(player, url));
            assertTrue(file.exists());
            // Not streaming, so the player is on the cached file.
            assertFalse(player.isStreaming());

            // Rewind, pause and stop the playing row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(player.getPosition() >= 4000);
            // Groups 18, 16 and 17 are rewind, pause and stop. Each is run by the host before the
            // player state is checked.
            select(screen, remote, 18);
            host.run();
            assertTrue(player.isPlaying() && player.getPosition() < 1000);
            select(screen, remote, 16);
            host.run();
            assertTrue(player.isPaused());
            select(screen, remote, 17);
            host.run();
            assertTrue(player.isStopped());
        }
    }

    /** Whether the player plays url. */
    private static boolean plays(AudioService player, String url) {
        // Checks isPlaying first, so the current item is read only while something plays.
        return player.isPlaying() && url.equals(player.getCurrentItem().uri);
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, which is what the
        // screen's write-settings check sees.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private AndromoActivity open(Class<? extends AndromoActivity> type) {
        // setup() takes the screen through create, start and resume.
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        AndromoActivity screen = controller.get();
        // Waits until the adapter holds a remote row and the list has laid out at least one child.
        // Before that, row lookups and long presses would find nothing.
        host.await(() -> lastRow(screen, AudioItem.Type.REMOTE) >= 0 && list(screen).getChildCount() > 0);
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static AudioItem item(Activity screen, int position) {
        return ((AudioListAdapter) list(screen).getAdapter()).getItem(position);
    }

    /**
     * Returns the first row of the type, or -1. The loop stops at the first null item, so the
     * adapter must return null past its end.
     */
    private static int row(Activity screen, AudioItem.Type type) {
        for (int i = 0; item(screen, i) != null; i++) {
            if (item(screen, i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the last row of the type, or -1. It also returns -1 while the adapter is still null,
     * which lets open() poll it during loading.
     */
    private static int lastRow(Activity screen, AudioItem.Type type) {
        int found = -1;
        for (int i = 0; list(screen).getAdapter() != null && item(screen, i) != null; i++) {
            found = item(screen, i).type == type ? i : found;
        }
        return found;
    }

    /** Long-presses the row, as the user would, and returns the menu it opens. */
    private static ContextMenuBuilder longPress(Activity screen, int position) {
        // Idles first so pending adapter changes are applied before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(screen);
        list.scrollToPosition(position); // the user scrolls to the row
        // Measures and lays out at the current size so the scrolled-to row gets a bound view
        // holder. Without that, the holder lookup could return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The row's view fills this internal menu class through createContextMenu, as a real long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids in menu order. The tests only check whether a group is present.
     */
    private static List<Integer> groups(Activity screen, int position) {
        ContextMenuBuilder menu = longPress(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of the given group from the row's menu. */
    private static void select(Activity screen, int position, int group) {
        // Picks the first entry of the group, requires onContextItemSelected to return true, and
        // idles so its work runs. A row without that group fails with the group and row named.
        ContextMenuBuilder menu = longPress(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(entry));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + group + " in the menu of row " + position);
    }

    private Intent started(Class<?> service) {
        // Each call takes one intent off the queue of started services, so calls must follow the
        // order the starts were made.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
