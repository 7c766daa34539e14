/*
 * Picks a distance with an integral wheel from 0 to 100 and a one-decimal fraction wheel, both
 * taken from DualNumberPickerDialogFragment. When the integral wheel changes, or the fraction
 * wheel once its listener is set, the listener recomputes the value. It then pins the fraction to
 * 0 at 100 and enables the positive button only above the border. getValue joins both wheels and
 * caps the result at 100.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;

import com.renvetro.btsport.data.DistanceUnit;

public class DistancePickerDialogFragment extends DualNumberPickerDialogFragment {
	private static final String BUNDLE_KEY_VALUE_BORDER
			= "DistancePickerDialogFragment.BUNDLE_KEY_VALUE_BORDER";

	private void updatePositiveButton(android.support.v7.app.AlertDialog dialog, double value) {
		if (dialog != null) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				double border = getValueBorder();
				// With no border, the default -1 or any negative value, the button stays enabled;
				// with a border of 5.0, a value of 5.0 disables it and 5.1 enables it.
				button.setEnabled(!(border >= 0) || value > border);
			}
		}
	}

	public void setValueBorder(double border) {
		getArguments().putDouble(BUNDLE_KEY_VALUE_BORDER, border);
	}

	public void setValue(DistanceUnit distance) {
		double value = distance.getDistance();
		// Truncates to one decimal: 12.37 gives 12 and 3, shown as 12.3. The small addend stops
		// binary error, as in 2.3 - 2 = 0.29999..., from dropping a tenth.
		int integral = (int) Math.floor(value);
		double fractional = value - integral;
		setIntegralValue(integral);
		setFractionalValue((int) (fractional * 10.0 + 1e-9));
	}

	public double getValueBorder() {
		return getArguments().getDouble(BUNDLE_KEY_VALUE_BORDER, -1);
	}

	public DistanceUnit getValue() {
		double value;
		value = getIntegralValue() + getFractionalValue() / 10.0;
		// Caps a stored fraction at 100: integral 100 with fraction 5 gives 100.5, which is
		// returned as 100.
		value = Math.min(value, 100);
		DistanceUnit result = new DistanceUnit();
		result.setDistance(value);
		return result;
	}

	// 数字の値の変更をさばく。
	private NumberPicker.OnValueChangeListener valueChangedListener
			= new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
			// 再帰ループ防止
			fractionalPicker.setOnValueChangedListener(null);

			double value = getIntegralValue() + getFractionalValue() / 10.0;
			fractionalPicker.setMaxValue(value >= 100 ? 0 : 9);

			// 再度イベントを有効にする。
			fractionalPicker.setOnValueChangedListener(valueChangedListener);

			android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
			updatePositiveButton(dialog, value);
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setIntegralMaxValue(100);
		setIntegralMinValue(0);
		setFractionalMaxValue(9);
		setFractionalMinValue(0);
		setSeparator(".");
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Only the integral wheel gets the listener here; the fraction wheel gets it below, after
		// its maximum is set.
		integralPicker.setOnValueChangedListener(valueChangedListener);

		// 再帰ループ防止
		fractionalPicker.setOnValueChangedListener(null);

		double value = getIntegralValue() + getFractionalValue() / 10.0;
		fractionalPicker.setMaxValue(value >= 100 ? 0 : 9);

		// 再度イベントを有効にする。
		fractionalPicker.setOnValueChangedListener(valueChangedListener);

		// Sets the button state for the starting value before any change event arrives.
		if (dialog instanceof android.support.v7.app.AlertDialog)
			updatePositiveButton((android.support.v7.app.AlertDialog) dialog, value);

		return dialog;
	}
}
