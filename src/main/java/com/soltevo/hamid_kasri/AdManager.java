/*
 * Ad hooks the screens call: loadAd hides the given ad container, and a null container is skipped,
 * so screens without an ad slot may still call it.
 */
package com.soltevo.hamid_kasri;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are not rebuilt in this project. loadAd only hides the screen's ad container, and
 * onActivityRestart does nothing.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
