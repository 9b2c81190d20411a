/*
 * Starts a stub HTTP server and an AppHost, then finds the launcher activities through the package
 * manager. For each one it builds the activity, waits until its recycler shows rows, draws the
 * window to a PNG and collects the visible texts. The server and the host are stopped in finally
 * even when an assertion fails.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AudioStubServer;

/**
 * The app's start: every MAIN/LAUNCHER screen of the manifest, started as the launcher would,
 * against the stand-in web host on the port the playlist data names. Each screen is drawn to
 * target/screens/NAME.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void everyLauncherScreenShowsItsPlaylist() throws Exception {
        // Port 8765 matches the address in the playlist data, so the stub has to listen there.
        AudioStubServer server = AudioStubServer.start(8765, null);
        AppHost host = new AppHost();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            // Exactly two launcher screens are expected; adding or removing one in the manifest
            // means changing this count.
            assertEquals(2, screens.size());
            for (ResolveInfo screen : screens) {
                String name = screen.activityInfo.name;
                // setup() runs create, start, postCreate, resume and visible, so the layout exists
                // before findViewById.
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                        new Intent(launcher).setClassName(host.app, name)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                // Waits for an adapter, at least one item and laid-out child rows. The third check
                // matters because getChildAt(0) is read below.
                host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && list.getChildCount() > 0);

                View window = activity.getWindow().getDecorView();
                // createBitmap throws for a zero width or height, so the window has to be laid out
                // by now.
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                // Named after the simple class name, so a.b.PlayerActivity gives
                // PlayerActivity.png.
                File png = new File("target/screens", name.substring(name.lastIndexOf('.') + 1) + ".png");
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                List<String> texts = new ArrayList<>();
                collectTexts(window, texts);
                System.out.println(name + ": " + png.getAbsolutePath() + "\n  " + String.join("\n  ", texts));
                TextView firstRow = list.getChildAt(0).findViewById(R.id.row_title);
                // The first row's title has to be among the visible texts, which shows the list
                // rendered data and not only an empty view.
                assertTrue(texts.contains(firstRow.getText().toString()));
            }
        } finally {
            host.shutdown();
            server.stop();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden and gone views are skipped together with their whole subtrees, so only what a
        // user would see is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and TextView subclasses such as Button count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so texts appear top to bottom as the layout nests them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
