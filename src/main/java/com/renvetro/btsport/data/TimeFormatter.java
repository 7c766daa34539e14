/*
 * Turns millisecond durations into zero-padded clock fields and timestamps into dates. The
 * single-field formatters each remove the larger units first, so minutes and seconds stay within
 * 0–59. The combined formatters either repeat that split or join single fields with
 * joinWithSeparator.
 */
package com.renvetro.btsport.data;

import android.text.format.DateFormat;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    public static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Hours never wrap into days: 100 hours gives "100", and %02d only pads values below 10.
     */
    public static String formatHours(long msDuration) {
        String format = "%02d";
        return String.format(format, TimeUnit.MILLISECONDS.toHours(msDuration));
    }

    /**
     * Whole hours are removed first, so 3,725,000 ms (1 h 2 min 5 s) gives "02".
     */
    public static String formatMinutes(long msDuration) {
        long msLeft = msDuration - TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(msDuration));
        String format = "%02d";
        return String.format(format, TimeUnit.MILLISECONDS.toMinutes(msLeft));
    }

    public static String formatSeconds(long msDuration) {
        long msHours = TimeUnit.MILLISECONDS.toHours(msDuration);
        long msMinutes = TimeUnit.MILLISECONDS.toMinutes(msDuration - TimeUnit.HOURS.toMillis(msHours));
        long msLeft = msDuration
                - TimeUnit.HOURS.toMillis(msHours)
                - TimeUnit.MINUTES.toMillis(msMinutes);
        String format = "%02d";
        return String.format(format, TimeUnit.MILLISECONDS.toSeconds(msLeft));
    }

    public static String formatHoursMinutes(long msDuration) {
        return joinWithSeparator(formatHours(msDuration), formatMinutes(msDuration), ":");
    }

    /**
     * Hours are dropped, not folded into minutes: 3,725,000 ms gives "02:05", not "62:05".
     */
    public static String formatMinutesSeconds(long msDuration) {
        long msHours = TimeUnit.MILLISECONDS.toHours(msDuration);
        long msLeft = msDuration - msHours*(1000L*60L*60L);
        long msMinutes = TimeUnit.MILLISECONDS.toMinutes(msLeft);
        long msSeconds = TimeUnit.MILLISECONDS.toSeconds(msLeft-msMinutes*(1000L*60L));
        String format = "%02d:%02d";
        return String.format(format, msMinutes, msSeconds);
    }

    /**
     * The same 3,725,000 ms gives "01:02:05"; fractions of a second are truncated.
     */
    public static String formatHoursMinutesSeconds(long msDuration) {
        long msHours = TimeUnit.MILLISECONDS.toHours(msDuration);
        long msLeft = msDuration - msHours*(1000L*60L*60L);
        long msMinutes = TimeUnit.MILLISECONDS.toMinutes(msLeft);
        long msSeconds = TimeUnit.MILLISECONDS.toSeconds(msLeft-msMinutes*(1000L*60L));
        String format = "%02d:%02d:%02d";
        return String.format(format, msHours, msMinutes, msSeconds);
    }

    /**
     * GregorianCalendar uses the default time zone, so the date shown follows the device's zone.
     */
    public static String formatDate(long msWhen) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(msWhen);
        return DateFormat.format("yyyy/MM/dd", c).toString();
    }

    /**
     * The separator is added only when part1 is non-empty, so (null, "05", ":") gives "05" while
     * ("01", null, ":") gives "01:".
     */
    public static String joinWithSeparator(String part1, String part2, String separator) {
        StringBuilder sb = new StringBuilder();
        if (part1 != null) sb.append(part1);
        if (sb.length() > 0) sb.append(separator);
        if (part2 != null) sb.append(part2);
        return sb.toString();
    }
}
