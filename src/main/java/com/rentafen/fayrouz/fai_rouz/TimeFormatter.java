/*
 * Turns milliseconds into minutes and two-digit seconds using integer division.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives "m:ss" for a time in milliseconds, for example 83000 as "1:23". Minutes are not
     * wrapped into hours, so 3723000 gives "62:03".
     */
    public static String format(long millis) {
        // Partial seconds are dropped, so 5999 ms shows as 0:05.
        long seconds = millis / 1000;
        long secs = seconds % 60;
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }
}
