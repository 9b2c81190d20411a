/*
 * Base screen that drives each subclass through a fixed order. onCreate calls the setContentView()
 * hook, then shows the action bar with or without an Up arrow, or hides it. onPostCreate passes
 * the theme's primary colour and its contrast colour to onToolbarSwatchReady and schedules
 * onDelayedAdLoad one second later; onDestroy cancels that pending call. Subclasses choose
 * behaviour by overriding the boolean and array hooks, and Up resolves the first loadable parent
 * class by name.
 */
package com.soltevo.hamid_kasri;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. It sets the screen's layout through the setContentView() hook, sets up the
 * window's action bar (title, Up to the first parent screen of getParentClassNamesArray()), hands
 * the bar's colours to onToolbarSwatchReady once the screen is created, and calls onDelayedAdLoad
 * a little later.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay after creation before onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created with the constructing thread's Looper, so the delayed runnable runs on that thread;
     * there is one per screen, so onDestroy cancels only its own post.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen to go up to. Shared by all instances of a screen
     * class, so it keeps no Context.
     */
    public static class ParentChecker {
        /**
         * Null until the first call, then the cached answer for every later call, whichever
         * activity is passed.
         */
        private Boolean reachable;

        public ParentChecker() {
        }

        /**
         * True when a class named in the activity's getParentClassNamesArray() exists and is not
         * the activity's own class. style names the screen's navigation style; it does not change
         * the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParentClass() != null;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the hook says so, and the base answer is false, so
                // a subclass must override isParentReachable to get it.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled the bar is hidden, and onPostCreate then skips the
                // colour callback because isShowing() is false.
                bar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so its views are in place when the bar's colours arrive.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null && bar.isShowing()) {
            // The bar colour is the theme's colorPrimary; the text colour is derived from it by
            // ThemeAttributes.
            int barColor = ThemeAttributes.getAttrColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(barColor, ThemeAttributes.getContrastColor(barColor));
        }
        // Posted once per instance, so a screen recreated on rotation posts again from its new
        // instance.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removed before destruction, so onDelayedAdLoad never runs on a screen closed within the
        // delay.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        } else {
            // Without an action bar the title goes to the activity, so callers need not check for
            // a bar.
            setTitle(resId);
        }
    }

    /**
     * Called by the screens' onCreateOptionsMenu(Menu) after they inflated their own menu.
     * addCommonItems asks for the base's common items; there are none. Returns true, so the menu
     * is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent screen, bringing an existing instance to the top. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP pops the screens above an existing parent instance, and finish()
                // closes this screen too, so Up does not leave it on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The bar's colours, once the screen is created: the background and a readable text colour on
     * it. -1 for either means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Runs once, a little after creation. Ads are not rebuilt, so the base does nothing here. */
    public void onDelayedAdLoad() {
    }

    /** Fully qualified class names of the screens Up may go to, in order of preference. */
    public String[] getParentClassNamesArray() {
        // The base lists no parents, so findParentClass returns null and Up falls through to the
        // superclass.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; otherwise the theme's colours apply. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The first parent class that exists and is not this screen's own class, or null. */
    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // Passing false loads the class without running its static initialisers, since
                // only its identity is needed.
                Class<?> parent = Class.forName(name, false, getClassLoader());
                // Skipping the screen's own class keeps Up from restarting the same screen.
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not in this app; the next name is tried.
            }
        }
        return null;
    }
}
