/*
 * Two static helpers: getAppNameResId reads the label's resource id from the application info.
 * getAppName turns that id into text, or uses the literal label when the id is 0.
 */
package com.soltevo.hamid_kasri;

import android.content.Context;

/**
 * The app's display name, used where a share text has nothing better to name. (Despite the
 * class name, it deals with the name, not with colours.)
 */
final class ColorUtils {

    private ColorUtils() {
    }

    /** The string resource of the app's label, 0 when the label is literal text. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from resId when it is a resource, else the app's label. */
    static String getAppName(Context context, int resId) {
        // An id of 0 or below falls back to the label as the package manager loads it.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
