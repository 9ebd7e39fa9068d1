/*
 * Turns a millisecond position into text for the seek bar's labels. It splits the whole seconds
 * into hours, minutes and seconds, and switches to the longer pattern from one hour up.
 */
package com.bellaro.Guinea.Pig.Sounds;

import java.util.Locale;

/**
 * Formats a play time for the time labels beside the seek bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour up. For example 0 gives "0:00",
     * 65000 gives "1:05" and 3600000 gives "1:00:00". Part seconds are dropped.
     *
     * @param millis The time in milliseconds.
     * @return The formatted time.
     */
    public static String format(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        // % 60 drops whole hours: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5
        // seconds, so "1:02:05".
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;

        // Locale.US keeps the digits ASCII, like the "0:00" the activity shows by itself.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
