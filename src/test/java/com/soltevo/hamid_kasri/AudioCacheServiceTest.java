/*
 * Drives AudioCacheService as a client would, through onStartCommand intents and its public
 * methods, against a stub HTTP server, and records every local cache and downloader broadcast in
 * events. Robolectric does not run the worker services the cache starts. Instead runWorkers builds
 * each one and calls onHandleIntent on the test thread, while await idles the main looper for work
 * on real threads. Every service built is kept so tearDown can destroy it.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AudioStubServer;

/** The cache jobs, driven through AudioCacheService's intents and public methods. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of every action and extra the cache uses; event and has prepend it as well.
     */
    private static final String P = "com.example.player.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that build creates, kept so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Broadcasts in arrival order; event returns the first match.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private AudioStubServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Storage has to look mounted, or the cache refuses downloads, as the removed-storage case
        // below shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes a free port, and url() builds addresses on it.
        server = AudioStubServer.start(0, null);
        IntentFilter filter = new IntentFilter();
        // Broadcasts sent with CATEGORY_DEFAULT match only because the filter lists it; a filter
        // lacking one of an intent's categories rejects the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String e : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED".split(" ")) {
            filter.addAction(P + "FileDownloader.broadcast." + e);
        }
        for (String e : "DOWNLOADED DELETED ALREADY_IN_CACHE SAVED LOADED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + e);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        cache = newCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton, so the receiver has to be removed or it
        // would collect events in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        server.stop();
    }

    @Test
    public void downloadFetchesIntoTheCacheDirectory() {
        String url = server.url("/audio/chime.mp3");
        String path = download(url);
        assertTrue(has("FileDownloader.broadcast.DOWNLOADING") && has("FileDownloader.broadcast.PROGRESS"));
        assertTrue(has("AudioCache.broadcast.DOWNLOADED") && cache.getCacheItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        // Named after the URL's last path segment, inside the map's directory.
        assertEquals(new File(cache.cacheMap.getDirectory(), "chime.mp3").getAbsolutePath(), path);
        // The same byte length as the served stub file shows the copy is complete.
        assertEquals(new File("stubs/www/audio/chime.mp3").length(), new File(path).length());
    }

    @Test
    public void htmlAnswerEndsInError() {
        // The stub answers this path with HTML, and the cache rejects that content type, naming it
        // in ERROR_MESSAGE.
        String url = server.url("/page.html");
        download(url);
        Intent error = event("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        // The failed download leaves no file at the entry's path.
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    /** A request that starts no download, for a cached key or one the policy refuses, leaves no notification up. */
    @Test
    public void secondRequestForCachedKeyAnswersAlreadyInCache() {
        String url = server.url("/audio/chime.mp3");
        String path = download(url);
        // After a finished download, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The request is accepted but answered from the cache instead of starting a
        // FileDownloader.
        assertTrue(cache.downloadFile(url));
        idle();
        assertEquals(path, event("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No worker was started for the cached key.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With storage removed, downloadFile refuses with false and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(server.url("/audio/bell.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // /stream has to still be downloading when the cancel arrives.
        String url = server.url("/stream");
        cache.downloadFile(url);
        Intent request = shadowOf(app).getNextStartedService();
        // Built by hand so the same instance receives both the download and the cancel start.
        FileDownloader downloader = (FileDownloader) build(request);
        downloader.onStartCommand(request, 0, 1); // runs on the service's own thread
        await(() -> has("FileDownloader.broadcast.DOWNLOADING"));
        // cancelDownload starts another intent for the downloader, which is delivered to the same
        // instance below.
        cache.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> has("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(has("FileDownloader.broadcast.DOWNLOADED"));
        // Cancelling also removes the partial .part file.
        assertFalse(new File(cache.getCachePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/audio/chime.mp3");
        String path = download(url);
        command("DELETE", url);
        // await idles until DELETED arrives or 10 s pass.
        await(() -> has("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists() || cache.isInCache(url));
    }

    @Test
    public void savedCacheIsReadBackBySelectInANewInstance() {
        String key = "http://a/x.mp3";
        // runWorkers after each select lets any worker it starts finish before the map is used.
        cache.select("saved_cache.dat");
        runWorkers();
        cache.setAvailable(key, true);
        cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
        cache.setProgress(key, 1234);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat");
        // SAVE_CACHE writes the selected map to the named file through a worker.
        cache.onStartCommand(save, 0, 1);
        runWorkers();
        assertTrue(has("AudioCache.broadcast.SAVED"));

        AudioCacheService.registerCacheMap("saved_cache.dat", null); // as in a new process
        // The second service instance has to read the entry from the saved file.
        AudioCacheService other = newCacheService();
        other.select("saved_cache.dat");
        runWorkers();
        CacheItem item = other.getCacheItem(key);
        assertTrue(item.downloaded && item.progress == 1234);
        assertEquals(CacheItem.CacheState.QUEUED, item.state); // a download does not outlive the process
    }

    @Test
    public void mergeCacheMergesAnotherFileAndDeletesIt() throws Exception {
        // A screen's own map, saved to a private file that the service then merges.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setAvailable("http://a/y.mp3", true);
        screenCache.save(app.getFileStreamPath("screen_cache.dat"));
        cache.select("shared_cache.dat");
        // Merges that file into the selected shared map, broadcasts LOADED with the file's name,
        // then deletes the file.
        cache.mergeCache("screen_cache.dat");
        runWorkers();
        assertTrue(cache.isInCache("http://a/y.mp3"));
        assertEquals("screen_cache.dat", event("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // The file can disappear after the merge has reported, so await polls for it.
        await(() -> !app.getFileStreamPath("screen_cache.dat").exists());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = server.url("/audio/bell.mp3");
        cache.select("first_cache.dat");
        runWorkers();
        // The download belongs to first_cache.dat, the file selected when it was requested.
        cache.downloadFile(url);
        cache.select("second_cache.dat"); // before the download finishes
        runWorkers();
        // The new selection does not see the entry.
        assertFalse(cache.hasEntry(url));
        // The updater recorded the result in the first file on disk.
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first_cache.dat"));
        assertTrue(first.isCached(url) && new File(first.getPath(url)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
        assertTrue(has("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void autoplayIntentIsSentAfterDownloaded() {
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", server.url("/audio/chime.mp3"))
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));
        cache.onStartCommand(download, 0, 1);
        // Nothing is broadcast before the worker runs, because autoplay waits for the download.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runWorkers();
        // The pending intent fires once the download has completed.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    private AudioCacheService newCacheService() {
        // Built with the class intent, as a client binding to the cache would use.
        return (AudioCacheService) build(new Intent(app, AudioCacheService.class));
    }

    /** Sends DOWNLOAD for url, runs the workers and returns the entry's path. */
    private String download(String url) {
        command("DOWNLOAD", url);
        runWorkers();
        return cache.getCachePath(url);
    }

    private void command(String action, String url) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
    }

    private Service build(Intent intent) {
        try {
            // create() runs onCreate, and the controller is kept for tearDown.
            services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return (Service) services.get(services.size() - 1).get();
    }

    /** Runs every worker intent the services started, in order, delivering broadcasts in between. */
    private void runWorkers() {
        // Idling first delivers broadcasts that may start workers.
        idle();
        // Idles after each worker, so its broadcasts, and any intents they start, are seen by the
        // next read.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // A fresh worker instance for each intent. Any service other than the first three
            // types is cast to AudioCacheUpdater, so a new worker type needs its own branch below.
            Service worker = build(intent);
            // onHandleIntent is protected: reached from this package, one worker type at a time
            if (worker instanceof FileDownloader) {
                ((FileDownloader) worker).onHandleIntent(intent);
            } else if (worker instanceof AudioCacheSaver) {
                ((AudioCacheSaver) worker).onHandleIntent(intent);
            } else if (worker instanceof AudioCacheLoader) {
                ((AudioCacheLoader) worker).onHandleIntent(intent);
            } else {
                ((AudioCacheUpdater) worker).onHandleIntent(intent);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // A 10 s wall-clock deadline with 20 ms sleeps. Unlike runWorkers it starts no workers, so
        // it suits work running on real threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private boolean has(String action) {
        return event(action) != null;
    }

    private Intent event(String action) {
        for (Intent intent : events) {
            // Matches the full action including the prefix; among repeated broadcasts, the first
            // one is returned.
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }
}
