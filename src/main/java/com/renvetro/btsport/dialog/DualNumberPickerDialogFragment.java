/*
 * Holds a two-part number dialog's ranges, values and separator in the fragment's arguments
 * through the setters, and reads them back when onCreateDialog builds the view from the layout
 * that configureBuilder sets. The getters read the live pickers, so they work only after the
 * dialog has been created. When the dialog is recreated, the values saved in onSaveInstanceState
 * take the place of those in the arguments, while ranges and separator always come from the
 * arguments.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvetro.audio.jram.R;

/**
 * Two pickers with a separator between them, e.g. "12 . 5" or "1 : 30". Settings are kept in the
 * bundle from getArguments() and applied each time onCreateDialog(Bundle) builds the dialog, so
 * subclasses set them before calling super. The pickers exist only after that.
 */
public class DualNumberPickerDialogFragment extends BaseDialogFragment {
	/**
	 * The two value keys are used both in the arguments and in the saved-state bundle; the others
	 * only in the arguments.
	 */
	private final static String BUNDLE_KEY_INTEGRAL_MIN_VALUE
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_INTEGRAL_MIN_VALUE";
	private final static String BUNDLE_KEY_INTEGRAL_MAX_VALUE
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_INTEGRAL_MAX_VALUE";
	private final static String BUNDLE_KEY_INTEGRAL_VALUE
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_INTEGRAL_VALUE";
	private final static String BUNDLE_KEY_FRACTIONAL_MIN_VALUE
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_FRACTIONAL_MIN_VALUE";
	private final static String BUNDLE_KEY_FRACTIONAL_MAX_VALUE
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_FRACTIONAL_MAX_VALUE";
	private final static String BUNDLE_KEY_FRACTIONAL_VALUE
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_FRACTIONAL_VALUE";
	private final static String BUNDLE_KEY_SEPARATOR
			= "DualNumberPickerDialogFragment.BUNDLE_KEY_SEPARATOR";

	/**
	 * Assigned in onCreateDialog and null before it, so getIntegralValue, getFractionalValue and
	 * onSaveInstanceState need the dialog built first.
	 */
	protected NumberPicker integralPicker;
	protected NumberPicker fractionalPicker;

	public void setIntegralMinValue(int min) {
		// The fragment must already have an arguments bundle, since every setter writes into it.
		getArguments().putInt(BUNDLE_KEY_INTEGRAL_MIN_VALUE, min);
	}

	public void setIntegralMaxValue(int max) {
		getArguments().putInt(BUNDLE_KEY_INTEGRAL_MAX_VALUE, max);
	}

	public void setIntegralValue(int value) {
		getArguments().putInt(BUNDLE_KEY_INTEGRAL_VALUE, value);
	}

	public void setFractionalMinValue(int min) {
		getArguments().putInt(BUNDLE_KEY_FRACTIONAL_MIN_VALUE, min);
	}

	public void setFractionalMaxValue(int max) {
		getArguments().putInt(BUNDLE_KEY_FRACTIONAL_MAX_VALUE, max);
	}

	public void setFractionalValue(int value) {
		getArguments().putInt(BUNDLE_KEY_FRACTIONAL_VALUE, value);
	}

	public void setSeparator(String separator) {
		getArguments().putString(BUNDLE_KEY_SEPARATOR, separator);
	}

	public int getIntegralValue() {
		return integralPicker.getValue();
	}

	public int getFractionalValue() {
		return fractionalPicker.getValue();
	}

	@Override
	protected android.support.v7.app.AlertDialog.Builder configureBuilder(android.support.v7.app.AlertDialog.Builder builder) {
		super.configureBuilder(builder);
		// The layout must hold numberPicker_integral, numberPicker_fractional and
		// textView_separator, which onCreateDialog looks up.
		builder.setView(R.layout.dialog_picker_dual_number);
		return builder;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		integralPicker = dialog.findViewById(R.id.numberPicker_integral);
		fractionalPicker = dialog.findViewById(R.id.numberPicker_fractional);
		// As in NumberPickerDialogFragment, values can only be chosen by scrolling.
		integralPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		fractionalPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		Bundle args = getArguments();
		// Ranges are applied before the values, so each value is set against its final range; a
		// bound never set reads as 0.
		integralPicker.setMinValue(args.getInt(BUNDLE_KEY_INTEGRAL_MIN_VALUE, 0));
		integralPicker.setMaxValue(args.getInt(BUNDLE_KEY_INTEGRAL_MAX_VALUE, 0));
		fractionalPicker.setMinValue(args.getInt(BUNDLE_KEY_FRACTIONAL_MIN_VALUE, 0));
		fractionalPicker.setMaxValue(args.getInt(BUNDLE_KEY_FRACTIONAL_MAX_VALUE, 0));

		// A new dialog takes the values from the setters; a recreated one takes the values that
		// onSaveInstanceState(Bundle) saved under the same keys.
		Bundle values = savedInstanceState == null ? args : savedInstanceState;
		// E.g. a first creation with setIntegralValue(12) shows 12; after recreation the scrolled
		// value saved in outState shows instead.
		integralPicker.setValue(values.getInt(BUNDLE_KEY_INTEGRAL_VALUE, 0));
		fractionalPicker.setValue(values.getInt(BUNDLE_KEY_FRACTIONAL_VALUE, 0));

		TextView separator = dialog.findViewById(R.id.textView_separator);
		separator.setText(args.getString(BUNDLE_KEY_SEPARATOR, ""));

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreateDialog(Bundle) when the dialog is recreated.
		outState.putInt(BUNDLE_KEY_INTEGRAL_VALUE, integralPicker.getValue());
		outState.putInt(BUNDLE_KEY_FRACTIONAL_VALUE, fractionalPicker.getValue());
	}
}
