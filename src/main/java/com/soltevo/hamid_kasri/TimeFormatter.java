/*
 * Turns millisecond positions into clock strings by whole seconds, dropping the remainder rather
 * than rounding it.
 */
package com.soltevo.hamid_kasri;

import java.util.Locale;

/**
 * Formats a player time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** For example 0 gives "0:00", 65000 gives "1:05" and 3725000 gives "1:02:05"; negative gives "0:00". */
    static String format(int millis) {
        // Integer division truncates, so 59999 shows as "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // The % 60 keeps minutes under an hour, so 3600000 gives "1:00:00". Without hours, minutes
        // never reach 60.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
