/*
 * Fixes the picker range to indices 0 to 1 before the base builds it, then shows the distance unit
 * names on the wheel; the selected index is the picker value.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.renvetro.btsport.data.DistanceUnit;

public class DisplayedValuesPickerDialogFragment extends NumberPickerDialogFragment {
	public int getSelectedIndex() {
		return getValue();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setMaxValue(1);
		setMinValue(0);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		picker.setDisplayedValues(DistanceUnit.getUnitNames());
		return dialog;
	}

	public void setSelectedIndex(int index) {
		setValue(index);
	}
}
