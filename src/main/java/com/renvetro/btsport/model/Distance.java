package com.renvetro.btsport.model;

import com.renvetro.btsport.data.DistanceUnit;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Class to represent distance values in the application.
 * Holds either an integer value or a decimal {@link DistanceUnit} value.
 *
 */
public class Distance implements Serializable, Cloneable {

    /**
     * Exactly one of these two fields is non-null; a new Distance holds the integer 0.
     */
    private DistanceUnit measurement;
    private Long integerValue = 0L;

    /**
     * Returns a deep copy of the {@link Distance}.
     */
    public Distance copy() {

        Distance copy;
        try {
            copy = (Distance) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            copy = new Distance();
        }

        // The measurement is rebuilt instead of shared, so changing the copy leaves this instance
        // unchanged.
        if (integerValue != null) copy.integerValue = Long.valueOf(integerValue);
        if (measurement != null) {
            copy.measurement = new DistanceUnit();
            // Only the kilometer value is carried over.
            copy.measurement.setKilometers(measurement.getKilometers());
        }

        return copy;
    }

    /**
     * Set the decimal distance in kilometers.
     * @param value kilometers
     */
    public void setDecimal(double value) {
        if (measurement == null) measurement = new DistanceUnit();
        measurement.setKilometers(value);

        integerValue = null;
    }

    /**
     * Set the integer distance.
     * @param value integer value
     */
    public void setInteger(long value) {
        integerValue = value;

        // Clearing the measurement makes isDecimal return false.
        measurement = null;
    }

    /**
     * Set a decimal distance through {@link DistanceUnit#setDistance(double)}.
     * @param value decimal distance
     */
    public void setPrecise(double value) {
        if (measurement == null) measurement = new DistanceUnit();
        measurement.setDistance(value);

        integerValue = null;
    }

    /**
     * Returns whether the distance is decimal.
     * Requires {@link #measurement}.
     */
    public boolean isDecimal() {
        return measurement != null;
    }

    /**
     * Get the distance, represented as a decimal value.
     */
    public DistanceUnit getMeasurement() {
        return measurement;
    }

    /**
     * Clone the {@link Distance} to a new instance with the same values.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Get the distance in kilometers, as a decimal value.
     * Returns 0 for an integer distance, which stays as it is.
     */
    public double getDecimal() {
        if (measurement == null) {
            return 0;
        }

        return measurement.getKilometers();
    }

    /**
     * Get the distance as an integer value.
     * Fails if the distance is represented with decimals.
     */
    public long getInteger() {
        // Unboxing throws NullPointerException when no integer value is set.
        return integerValue;
    }

    /**
     * Get the distance as a float value.
     */
    public float getFloatValue() {
        if (isDecimal()) {
            // Reads getDistance, not the kilometers used by getDecimal, and rounds to float.
            return BigDecimal.valueOf(measurement.getDistance()).floatValue();
        } else {
            // Float holds integers exactly only up to 16,777,216.
            return (float)integerValue;
        }
    }
}
