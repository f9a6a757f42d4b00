/*
 * Turns a duration, given in milliseconds or as a sample count at a sampling frequency, into
 * H:MM:SS when it is at least an hour, else MM:SS.
 */
package ru.dravera.hpsp.playback.utils;

import java.util.Locale;

public class DurationFormat {
    /**
     * E.g. 3 725 000 ms gives 1 h, 2 min, 5 s, so "1:02:05"; hours are never wrapped.
     */
    public static String fromMilliseconds(long value) {
        long seconds = value % (60 * 1000) / 1000;
        long minutes = value % (60 * 60 * 1000) / (60 * 1000);
        long hours = value / (60 * 60 * 1000);

        return DurationFormat.defaultFormat(hours, minutes, seconds);
    }

    public static String fromSamples(long samples, int frequency) {
        // Integer division drops partial seconds; a zero frequency throws ArithmeticException.
        long total = samples / frequency;
        long seconds = total % 60;
        long minutes = total % 3600 / 60;
        long hours = total / 3600;

        return DurationFormat.defaultFormat(hours, minutes, seconds);
    }

    private static String defaultFormat(long hours, long minutes, long seconds) {
        String result;
        if (hours > 0) {
            result = String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            result = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }
        return result;
    }
}
