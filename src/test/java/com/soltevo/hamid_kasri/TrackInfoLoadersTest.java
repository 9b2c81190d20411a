/*
 * Runs the three background loaders against local HTTP servers and Robolectric's shadow
 * MediaMetadataRetriever, and checks what each hands to the shared Recorder. finish() waits for a
 * task's background work and then runs the main looper. It checks that nothing arrived before that
 * and that every event came on the main thread. MetadataLoader is tried against the stub stream
 * server and against a one-page host built per case, including error codes and cancellation.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AudioStubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    /** Records what a loader reports, and whether it came on the main thread. */
    private static final class Recorder implements MetadataLoader.ResultCallback, TrackInfoCallback {
        final List<Object> events = new ArrayList<>();
        /**
         * Sticky: once any event arrives off the main thread it stays true, so finish() fails even
         * if later events come on it.
         */
        boolean offMainThread;

        public void onResult(PlaylistTrack track) {
            record(track);
        }

        public void onError(String url, int errorCode) {
            record(url + " " + errorCode);
        }

        public void onTrackInfo(TrackInfo trackInfo) {
            record(trackInfo);
        }

        private void record(Object event) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }
    }

    private final Recorder recorder = new Recorder();
    private AudioStubServer stubServer;
    private HttpServer otherHost;

    @After
    public void stopServers() {
        if (stubServer != null) {
            stubServer.stop();
        }
        if (otherHost != null) {
            otherHost.stop(0);
        }
        // Cleared so a later test's stub server takes its title from the stream file name again.
        System.clearProperty("stubs.title");
    }

    /** Waits for the background work; its result reaches the callback only when the main looper runs. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        int before = recorder.events.size();
        // Blocks until the background part ends, for at most 20 seconds; a timeout or a failure in
        // the background throws and fails the test.
        task.get(20, TimeUnit.SECONDS);
        // Nothing recorded yet shows the callback is not called from the background part.
        assertEquals(before, recorder.events.size());
        // Runs the result posted to the main looper, so the callback fires here.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.offMainThread);
    }

    @Test
    public void liveStreamGivesListenerFiguresAndSongTitle() throws Exception {
        // A title with commas: the status line is split into at most 7 fields.
        System.setProperty("stubs.title", "Night Shift, Part 2, Live");
        // Port 0 takes a free port and null serves stubs/www; the stub reads stubs.title when it
        // starts, so the property is set before this line.
        stubServer = AudioStubServer.start(0, null);
        HttpURLConnection listener = (HttpURLConnection) new URL(stubServer.url("/stream")).openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read(); // the first audio byte: this listener is counted by now

            // The listener connection stays open inside this try, so the status page still counts
            // it when the loader reads it.
            MetadataLoader loader = new MetadataLoader(recorder);
            loader.execute(stubServer.url("/stream"));
            finish(loader);
        }

        assertEquals(1, recorder.events.size());
        PlaylistTrack track = (PlaylistTrack) recorder.events.get(0);
        assertEquals(1, track.status);
        assertEquals(1, track.currentListeners);
        assertEquals(1, track.peakListeners);
        assertEquals(32, track.maxListeners);
        assertEquals(1, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Night Shift, Part 2, Live", track.getSongTitle());
    }

    /** A host whose /7.html answers with the given code, type and body. */
    private String hostAnswering(final int code, final String type, final String body) throws IOException {
        otherHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otherHost.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(code, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        otherHost.start();
        // Returns the stream address /live, which has no handler here; only /7.html answers, so
        // the loader must reach the status page by host and port.
        return "http://localhost:" + otherHost.getAddress().getPort() + "/live";
    }

    private void assertErrorThenEmpty(String streamUrl, int errorCode) throws Exception {
        recorder.events.clear();
        MetadataLoader loader = new MetadataLoader(recorder);
        loader.execute(streamUrl);
        finish(loader);
        assertEquals(2, recorder.events.size());
        assertEquals(streamUrl + " " + errorCode, recorder.events.get(0));
        // The second event must be the PlaylistTrack.empty() instance itself, not just an equal
        // track.
        assertSame(PlaylistTrack.empty(), recorder.events.get(1));
        // Stops this case's host so the next hostAnswering call can bind a new one; stopServers
        // then finds null and doesn't stop it twice.
        if (otherHost != null) {
            otherHost.stop(0);
            otherHost = null;
        }
    }

    @Test
    public void noUsableStatusGivesErrorWithStreamUrlThenEmpty() throws Exception {
        // No status page: lasting (-1), as is an audio answer or a page without the status line.
        assertErrorThenEmpty(hostAnswering(404, "text/html", "<html>Not found</html>"), -1);
        assertErrorThenEmpty(hostAnswering(200, "audio/mpeg", "ID3"), -1);
        assertErrorThenEmpty(hostAnswering(200, "text/html", "<html><body>Welcome</body></html>"), -1);
        // A malformed status line: lasting (-3).
        assertErrorThenEmpty(hostAnswering(200, "text/html", "<html><body>3,1,x,32,2,128</body></html>"), -3);
        // Nobody listening on the port: an I/O failure, worth trying again later (-2).
        int closedPort;
        // A port the system just handed out, closed by try-with-resources, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertErrorThenEmpty("http://localhost:" + closedPort + "/live", -2);
    }

    @Test
    public void assetAndRemoteFilesGiveArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.mp3");
        // The shadow finds tags by data source, so this one is built from the descriptor, offset
        // and length of the same AssetFileDescriptor handed to the loader.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        addTags(assetSource, "Tone Maker", "Tones", "2011");
        AssetMetadataLoader assetLoader = new AssetMetadataLoader(recorder);
        assetLoader.execute(asset);
        finish(assetLoader);

        String remoteUrl = "http://localhost:8765/audio/chime.mp3";
        // Registered for this URL with an empty header map; the shadow gives these tags for a data
        // source equal to that one.
        addTags(DataSource.toDataSource(remoteUrl, new HashMap<String, String>()), "Bell Ringers", "Chimes", "1999");
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(recorder);
        remoteTask.execute(remoteUrl);
        finish(remoteTask);

        // A file the retriever can't read gives null.
        String badUrl = "http://localhost:8765/page.html";
        // The shadow throws this exception when a retriever is given that data source, and the
        // task must then report null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(badUrl, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        RemoteTrackInfoTask badTask = new RemoteTrackInfoTask(recorder);
        badTask.execute(badUrl);
        finish(badTask);

        // Each finish() delivers one task's result before the next task starts, so the order is
        // asset, remote, then the unreadable URL.
        assertEquals(3, recorder.events.size());
        assertTags((TrackInfo) recorder.events.get(0), "Tone Maker", "Tones", "2011");
        assertTags((TrackInfo) recorder.events.get(1), "Bell Ringers", "Chimes", "1999");
        assertNull(recorder.events.get(2));
    }

    private static void addTags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(TrackInfo info, String artist, String album, String year) {
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    @Test
    public void cancelledLoaderDeliversNothing() throws Exception {
        stubServer = AudioStubServer.start(0, null);
        MetadataLoader loader = new MetadataLoader(recorder);
        loader.execute(stubServer.url("/stream"));
        // The background work is done and its result waits for the main looper, as when the
        // progress dialog is cancelled at that moment.
        loader.get(20, TimeUnit.SECONDS);
        // Cancelling after the background work ended but before the main looper runs makes
        // AsyncTask call onCancelled instead of onPostExecute, so the recorder gets nothing.
        loader.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.events.isEmpty());
    }
}
