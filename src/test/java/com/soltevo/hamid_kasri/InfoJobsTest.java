/*
 * Drives the two audio screens end to end through AppHost and a local stub HTTP server on port
 * 8765, checking sharing, the track-info dialog and playlist refresh. Before each test the stub
 * web content is copied into a temporary folder that the server serves from, so a test can rewrite
 * a file such as the M3U list without touching the checked-in copy. Screens opened through open
 * are recorded and torn down after the test, along with the host, the server and the DataSource
 * transforms. Helpers reach rows by scrolling the RecyclerView, fill context menus directly, and
 * read share intents from the shadow activity.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.AudioStubServer;

/** Share, track info and refresh, driven through the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    /**
     * The URL of the remote track on the stub server; the share text and the playing-item check
     * both expect exactly this string.
     */
    private static final String CHIME = "http://localhost:8765/audio/chime.mp3";

    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private AudioStubServer server;
    private AppHost host;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The stub server serves a copy of stubs/www, so a test may change what the web holds. */
    @Before
    public void start() throws Exception {
        Path from = Paths.get("stubs/www");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so copying paths in this order
            // creates directories before their files. The root maps onto the temporary root, which
            // already exists and is empty, hence REPLACE_EXISTING.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, www.getRoot().toPath().resolve(from.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = AudioStubServer.start(8765, www.getRoot());
        host = new AppHost();
    }

    @After
    public void stop() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Ends every screen's lifecycle before the host's services are shut down.
            screen.pause().stop().destroy();
        }
        host.shutdown();
        server.stop();
        // Clears the file-descriptor transform set by the track-info test so it cannot affect
        // later tests.
        DataSource.reset();
    }

    private <T extends Activity> T open(Class<T> type, Bundle saved) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        // Setting up with a saved bundle makes the activity restore as it would after being
        // turned.
        if (saved != null) {
            controller.setup(saved);
        } else {
            controller.setup();
        }
        screens.add(controller);
        RecyclerView list = list(controller.get());
        // Waits until the adapter has items and rows are laid out, because the row helpers need
        // existing view holders.
        host.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return controller.get();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private View row(Activity screen, int position) {
        // Scrolling first makes a view holder exist for a row that starts out of view; without it
        // the lookup returns null.
        list(screen).scrollToPosition(position);
        host.run();
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    private void pick(Activity screen, int position, int group) {
        // Filling the menu through createContextMenu builds the same entries a long press would,
        // without a touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are chosen by group id, not item id: the first match wins, and a row with no
            // such group fails the test.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + position);
    }

    private static MenuItem menuItem(Activity screen, int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    private static String sharedText(Activity screen) {
        // getNextStartedActivity consumes the intent, so each call reads the next share that was
        // started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromMenuAndRow() {
        for (Class<? extends Activity> type : Arrays.asList(Audio571477.class, Audio571478.class)) {
            Activity screen = open(type, null);
            boolean first = type == Audio571477.class;
            // The chime sits at row 2 on Audio571477 and at row 1 on Audio571478.
            int chime = first ? 2 : 1;

            // A fresh screen plays its first track (an asset: no address to share).
            screen.onOptionsItemSelected(menuItem(screen, R.id.share));
            assertEquals(first ? "Listening to Tone A" : "Listening to Tone C", sharedText(screen));

            pick(screen, chime, 4);
            assertEquals("Listening to Chime " + CHIME, sharedText(screen));

            // Playing the chime row makes the menu's share include the track's URL, unlike the
            // asset played at launch.
            row(screen, chime).performClick();
            host.await(() -> host.service(AudioService.class).isPlaying()
                    && CHIME.equals(host.service(AudioService.class).getCurrentItem().uri));
            screen.onOptionsItemSelected(menuItem(screen, R.id.share));
            assertEquals("Listening to Chime " + CHIME, sharedText(screen));

            // The first screen is removed from the list before being destroyed so stop does not
            // destroy it again. A new host gives the second screen fresh services.
            screens.remove(0).pause().stop().destroy();
            host.shutdown();
            host = new AppHost();
        }
    }

    /** Opens track info on the row; returns the dialog's shown texts (null when hidden) and closes it. */
    private List<String> trackInfo(Activity screen, int position) {
        pick(screen, position, 6);
        // The wait holds until the latest dialog is one with a title view and is showing, so an
        // earlier dialog without that view does not satisfy it.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden views record null, so the expected list shows which fields the dialog left
            // out.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Pressing the positive button must close the dialog before the next row's info is opened.
        assertFalse(dialog.isShowing());
        return texts;
    }

    @Test
    public void trackInfoForLiveAssetAndRemoteRows() throws Exception {
        // Tags for the data sources the loaders set: an asset's by its offset in the package, the remote file's by URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : Arrays.asList("audio/tone_a.mp3", "audio/tone_c.mp3")) {
            // An asset's start offset inside the package identifies it, giving each tone its own
            // key.
            long offset = host.app.getAssets().openFd(asset).getStartOffset();
            tags(DataSource.toDataSource(null, offset, 0), "Tone Maker", "Tones", "2011");
        }
        // The remote file is keyed by its URL with an empty header map.
        tags(DataSource.toDataSource(CHIME, new HashMap<String, String>()), "Bell Ringers", "Chimes", "1999");
        // The exact figures text expected for the live row while one listener is connected.
        String figures = "The stream is online.\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                + "Max listeners: 32\nBitrate: 128 kbps";
        // A listener of our own, so the stream's figures are not all zero.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            // Reading a byte makes the connection reach the server so it counts as a listener;
            // try-with-resources keeps it open for the whole loop.
            listener.read();
            for (Class<? extends Activity> type : Arrays.asList(Audio571477.class, Audio571478.class)) {
                Activity screen = open(type, null);
                boolean first = type == Audio571477.class;
                // Asset rows show tags but no stream figures, so the shoutcast field is null.
                assertEquals(Arrays.asList(first ? "Tone A" : "Tone C", "Tone Maker", "Tones", "2011", null,
                        first ? "A 440 Hz tone" : "A 523 Hz tone"), trackInfo(screen, 0));
                // An entry of the expanded list takes the list's description.
                assertEquals(Arrays.asList("Chime", "Bell Ringers", "Chimes", "1999", null,
                        first ? "A chime from the web" : "Tracks from the web"), trackInfo(screen, first ? 2 : 1));
                // The live row after the others: the dialog shown again holds the stream's texts.
                assertEquals(Arrays.asList("Live tones\n\nstream.mp3", null, null, null, figures, "An endless stream"),
                        trackInfo(screen, 3));
            }
        }
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * The screen comes back (turned) with the progress dialog in its saved state but no request in
     * it, as when it turns just after the answer came: the dialog closes and a toast says so.
     * The saved dialog is written as Activity.saveManagedDialogs does; Robolectric keeps its own.
     */
    @Test
    public void trackInfoToastWhenTheProgressComesBackWithNoRequest() {
        Bundle dialogs = new Bundle();
        // Follows the saveManagedDialogs layout: an array of dialog ids, plus one state bundle per
        // id stored under "android:dialog_" and the id.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle saved = new Bundle();
        saved.putBundle("android:savedDialogs", dialogs);
        for (Class<? extends Activity> type : Arrays.asList(Audio571477.class, Audio571478.class)) {
            // Reset so the toast checked is the one this screen shows.
            ShadowToast.reset();
            open(type, saved);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
        Audio571478 screen = open(Audio571478.class, null);
        // Four rows before the change; after the M3U is rewritten to one entry, its two expanded
        // rows become one, leaving 3.
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        // The list on the web changes; refresh fetches it again.
        Files.write(new File(www.getRoot(), "lists/favourites.m3u").toPath(),
                "#EXTM3U\n#EXTINF:2,Bell\n/audio/bell.mp3\n".getBytes(StandardCharsets.UTF_8));

        MenuItem refresh = menuItem(screen, R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the list is fetched again and
        // collapses when it is done, which the await waits for.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> !refresh.isActionViewExpanded());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        // Row 1 now shows the single entry of the rewritten list.
        assertEquals("Bell", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
    }
}
