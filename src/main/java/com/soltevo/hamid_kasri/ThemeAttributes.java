/*
 * Stateless helpers. Two read a single theme attribute through obtainStyledAttributes and one
 * reads colorPrimary from a given style; each recycles its TypedArray in finally. The other two
 * compute colours with ColorUtils, and together they let a screen derive its text and indicator
 * colours from a style.
 */
package com.soltevo.hamid_kasri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from the current theme, and derives readable and dimmed colours.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The style (or other resource) a theme attribute refers to; 0 when the theme does not set it. */
    static int getThemeAttrValue(Context context, int attrResId) {
        // Resolved against the context's current theme; getResourceId returns the 0 default when
        // the attribute is missing or is not a reference.
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The main (background) colour of a style: its colorPrimary, 0 when it has none. */
    static int getThemeColor(Context context, int styleResId) {
        // Reads from the style itself rather than the context's theme, so any style id can be
        // queried.
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{R.attr.colorPrimary});
        try {
            // getColor returns the 0 default when the attribute is absent; a value that is not a
            // colour makes it throw, and the finally still recycles.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the given colour. */
    static int getContrastColor(int color) {
        // Luminance runs from 0 to 1 and above 0.5 counts as light. White (1.0) therefore gets
        // black, and pure red (about 0.21) gets white.
        return android.support.v4.graphics.ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** activeColor dimmed half way toward the background, for a switched-off indicator. */
    static int getInactiveColor(int backgroundColor, int activeColor) {
        // A ratio of 0.5 mixes each ARGB channel equally, so white blended toward black gives a
        // mid grey.
        return android.support.v4.graphics.ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }

    /** The colour a theme attribute holds, 0 when the theme does not set it. */
    static int getAttrColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            // Same as getThemeColor, but resolved through the context's theme instead of a named
            // style.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
