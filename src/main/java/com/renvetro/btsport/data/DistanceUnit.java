package com.renvetro.btsport.data;

import com.renvetro.btsport.model.AppSettings;

import java.io.Serializable;
import java.util.Locale;

/**
 * Holds a single distance in kilometers. Unit-dependent reads and writes check the current setting
 * at call time, so changing the setting changes how calls are read, not the stored value.
 */
public class DistanceUnit implements Serializable {

    public static String getUnitSymbol() {
        return AppSettings.getDistanceUnitLabel();
    }

    public static String[] getUnitNames() {
        return AppSettings.getDistanceUnitLabels();
    }

    private static int getUnitSystem() {
        return AppSettings.getDistanceUnit();
    }

    // Unit system 0 is metric
    private static boolean isMetric() {
        return getUnitSystem() == 0;
    }

    // The basic distance value, in kilometers:
    //
    private double kilometers;

    // Public method to get the distance with the appropriate number of decimals:
    //

    public String formatDistance(int decimals, boolean fAppend) {
        double value = isMetric() ? getKilometers() : getMiles();
        // Builds the pattern itself, e.g. decimals 2 gives "%.2f". The default locale may print a
        // comma as the decimal separator.
        String format = String.format(Locale.getDefault(), "%%.%df", decimals);
        String s = String.format(Locale.getDefault(), format, value);
        if (fAppend) {
            s += AppSettings.getDistanceUnitLabel();
        }
        return s;
    }

    // Method to set the input distance as km
    //

    public void setKilometers(double value) {
        kilometers = value;
    }

    // Method to set the input distance as miles
    //

    public void setMiles(double value) {
        // Uses 1.609344 km per mile, so 10 miles stores 16.09344 km.
        kilometers = value * 1.609344;
    }

    // Read the distance value (km):
    //

    public double getKilometers() {
        return kilometers;
    }

    // Set the distance, based on the current unit system setting:
    //

    public void setDistance(double value) {
        if (isMetric()) {
            setKilometers(value);
        } else {
            setMiles(value);
        }
    }

    // Read the distance (miles):
    //

    public double getMiles() {
        // This is the inverse of the mile factor, so 16.09344 km reads back as 10.0 miles.
        return kilometers * 0.621371192237334;
    }

    // Read the distance value, given the current unit system setting:
    //

    public double getDistance() {
        if (isMetric()) {
            return getKilometers();
        } else {
            return getMiles();
        }
    }

}
