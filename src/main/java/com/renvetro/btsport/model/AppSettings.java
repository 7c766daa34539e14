package com.renvetro.btsport.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Static class for application settings.
 * Uses {@link SharedPreferences} as storage.
 *
 */
public class AppSettings {
    /**
     * Available units to display distance.
     */
    private static final String[] UNIT_LABELS = {"km", "mi"};

    /**
     * Available limits of BPM.
     */
    public static final String[] BPM_OPTIONS = new String[6];

    static {
        // Yields six labels, 200 to 250 in steps of 10, formatted with the default locale's
        // digits.
        for (int i=0; i < BPM_OPTIONS.length; i++) {
            BPM_OPTIONS[i] = String.format(Locale.getDefault(), "%d", 200 + i * 10);
        }
    }

    /**
     * BPM limit value.
     */
    private static int limitBpm;

    /**
     * BPM delta value.
     */
    private static int deltaBpm;

    /**
     * Preferred distance unit value.
     */
    private static int distanceUnit;

    /**
     * Preferred distance unit value for race notification.
     */
    private static int distanceUnitForRace;

    /**
     * Returns the BPM limit value.
     */
    public static int getLimitBpm() {
        // Returns 0 until loadSettings has run, since the static fields start at zero.
        return limitBpm;
    }

    /**
     * Set the BPM limit value.
     * @param limitBpm Current BPM limit value
     * @param context Context to write into preferences
     */
    public static void setLimitBpm(int limitBpm, Context context) {
        // The static field changes at once; apply writes to disk in the background.
        AppSettings.limitBpm = limitBpm;

        // File name and key must match the ones read in loadSettings.
        context.getSharedPreferences("com.renvetro.btsport.model.Settings", Context.MODE_PRIVATE).edit()
                .putInt("KEY_LIMIT_BPM", limitBpm).apply();
    }

    /**
     * Load settings from SharedPreferences.
     */
    public static void loadSettings(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.renvetro.btsport.model.Settings", Context.MODE_PRIVATE);

        // Defaults when a key is absent: limit 200, delta 1, both distance units index 0.
        limitBpm = sharedPrefs.getInt("KEY_LIMIT_BPM", 200);
        deltaBpm = sharedPrefs.getInt("KEY_DELTA_BPM", 1);
        distanceUnit = sharedPrefs.getInt("KEY_DISTANCE_UNIT", 0);
        distanceUnitForRace = sharedPrefs.getInt("KEY_DISTANCE_UNIT_FOR_RACE_NOTIFICATION_SETTINGS", 0);
    }

    /**
     * Returns the BPM delta value.
     */
    public static int getDeltaBpm() {
        return deltaBpm;
    }

    public static void setDeltaBpm(int deltaBpm, Context context) {
        AppSettings.deltaBpm = deltaBpm;

        context.getSharedPreferences("com.renvetro.btsport.model.Settings", Context.MODE_PRIVATE).edit()
                .putInt("KEY_DELTA_BPM", deltaBpm).apply();
    }

    /**
     * Returns the preferred unit to display mileage.
     */
    public static int getDistanceUnit() {
        return distanceUnit;
    }

    /**
     * Set the preferred distance unit.
     * @param distanceUnit Preferred distance unit
     * @param context Context to write into preferences
     */
    public static void setDistanceUnit(int distanceUnit, Context context) {
        AppSettings.distanceUnit = distanceUnit;

        context.getSharedPreferences("com.renvetro.btsport.model.Settings", Context.MODE_PRIVATE).edit()
                .putInt("KEY_DISTANCE_UNIT", distanceUnit).apply();
    }

    /**
     * Set the distance unit value for race notification.
     */
    public static void setDistanceUnitForRace(int distanceUnitForRace, Context context) {
        AppSettings.distanceUnitForRace = distanceUnitForRace;

        context.getSharedPreferences("com.renvetro.btsport.model.Settings", Context.MODE_PRIVATE).edit()
                .putInt("KEY_DISTANCE_UNIT_FOR_RACE_NOTIFICATION_SETTINGS", distanceUnitForRace).apply();
    }

    /**
     * Get the preferred distance unit label.
     */
    public static String getDistanceUnitLabel() {
        // distanceUnit indexes UNIT_LABELS, so only 0 ("km") and 1 ("mi") are valid; any other
        // value throws ArrayIndexOutOfBoundsException.
        return UNIT_LABELS[getDistanceUnit()];
    }

    /**
     * Get a copy of the available distance unit labels.
     */
    public static String[] getDistanceUnitLabels() {
        // Returns a new array so callers cannot change UNIT_LABELS.
        String[] labels = new String[2];

        System.arraycopy(UNIT_LABELS, 0, labels, 0, labels.length);

        return labels;
    }

    public static int getDistanceUnitForRace() {
        return distanceUnitForRace;
    }
}
