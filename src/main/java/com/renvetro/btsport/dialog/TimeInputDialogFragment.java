/*
 * Maps hours and minutes onto the base dual picker and converts them to and from milliseconds. The
 * maximums (23 and 59) and the ":" separator are written again each time the dialog is built.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

/**
 * A time of hours and minutes, "h:mm", from 0:00 to 23:59: the integral picker holds the hours and
 * the fractional picker the minutes.
 */
public class TimeInputDialogFragment extends DualNumberPickerDialogFragment {
	private static final int MAX_HOUR = 23;

	public void setHour(int hour) {
		setIntegralValue(hour);
	}

	public void setMinute(int minute) {
		setFractionalValue(minute);
	}

	public int getHour() {
		return getIntegralValue();
	}

	public int getMinute() {
		return getFractionalValue();
	}

	/**
	 * Seconds are dropped: 5,430,000 ms gives 1 hour and 30 minutes.
	 */
	public void setTime(long millis) {
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
		// The int casts keep the full hour count of long durations; an hour above MAX_HOUR reaches
		// the arguments unchanged.
		setHour((int) hours);
		setMinute((int) minutes);
	}

	public long getTime() {
		// E.g. 1:30 gives 3,600,000 + 1,800,000 = 5,400,000 ms.
		return TimeUnit.HOURS.toMillis(getHour()) + TimeUnit.MINUTES.toMillis(getMinute());
	}

	/**
	 * The lower bounds of the two pickers, so the minute bound holds at every hour. Callers pass
	 * 0:00.
	 */
	public void setMinTime(int hour, int minute) {
		setIntegralMinValue(hour);
		setFractionalMinValue(minute);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Written on every build, so these maximums overwrite any set earlier through the base
		// class setters.
		setIntegralMaxValue(MAX_HOUR);
		setFractionalMaxValue(59);
		setSeparator(":");
		return super.onCreateDialog(savedInstanceState);
	}
}
