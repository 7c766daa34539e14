/*
 * Converts between a percentage and the step index of the base single number picker, and builds
 * the 201 labels it shows before the base class creates the dialog.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.renvetro.audio.jram.R;

/**
 * Picks the pitch-control percentage: "Off" (0), then 0.1 % to 20.0 % in steps of 0.1 %. The picker
 * value counts the steps, so 25 is 2.5 %.
 */
public class PitchControlDialogFragment extends NumberPickerDialogFragment {
	private static final int MAX_STEPS = 200;

	/**
	 * 0 or less selects "Off"; values above 20.0 % select 20.0 %, as the picker clamps them.
	 */
	public void setPitchValue(double percent) {
		// E.g. 2.54 % becomes 25.4, which rounds to 25; a negative percentage becomes 0, which is
		// "Off".
		setValue((int) Math.round(Math.max(percent, 0) * 10.0));
	}

	/**
	 * 0 when "Off" is selected.
	 */
	public double getPitchValue() {
		return getValue() / 10.0;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The labels are formatted as RunSetupFragment shows the value.
		String[] labels = new String[MAX_STEPS + 1];
		labels[0] = getString(R.string.text_pitch_control_off);
		for (int i = 1; i <= MAX_STEPS; i++)
			labels[i] = String.format("%1.1f%%", i / 10.0);
		// One label per picker value 0 to MAX_STEPS, handed over before super.onCreateDialog runs.
		setDisplayedValues(labels);
		return super.onCreateDialog(savedInstanceState);
	}
}
