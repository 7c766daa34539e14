/*
 * Shows one NumberPicker in an alert dialog, with configureBuilder adding the picker layout.
 * onCreateDialog runs after the base has shown the dialog: it finds the picker and applies the
 * range or labels, the wrapping and the starting value from the arguments bundle. The positive
 * button is enabled only for values above the border, checked once at build time and again on
 * every wheel change.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;

import com.renvetro.audio.jram.R;

/**
 * Settings are kept in the bundle from getArguments() and applied each time onCreateDialog(Bundle)
 * builds the dialog.
 * picker exists only after that, so getValue cannot be used before it.
 */
public class NumberPickerDialogFragment extends BaseDialogFragment {
	private final static String BUNDLE_KEY_WRAP
			= "NumberPickerDialogFragment.BUNDLE_KEY_WRAP";
	private final static String BUNDLE_KEY_MIN_VALUE
			= "NumberPickerDialogFragment.BUNDLE_KEY_MIN_VALUE";
	private final static String BUNDLE_KEY_MAX_VALUE
			= "NumberPickerDialogFragment.BUNDLE_KEY_MAX_VALUE";
	private final static String BUNDLE_KEY_VALUE
			= "NumberPickerDialogFragment.BUNDLE_KEY_VALUE";
	private final static String BUNDLE_KEY_VALUE_BORDER
			= "NumberPickerDialogFragment.BUNDLE_KEY_VALUE_BORDER";
	private final static String BUNDLE_KEY_DISPLAYED_VALUES
			= "NumberPickerDialogFragment.BUNDLE_KEY_DISPLAYED_VALUES";

	protected NumberPicker picker;

	private void updatePositiveButton(android.support.v7.app.AlertDialog dialog, int value) {
		if (dialog != null) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				int border = getBorder();
				// Integer.MAX_VALUE, the default, means no border and keeps the button enabled;
				// with a border of 3, a value of 3 disables it and 4 enables it.
				button.setEnabled(border == Integer.MAX_VALUE || value > border);
			}
		}
	}

	/**
	 * When labels are set, they replace the min and max values, and the range becomes the label
	 * indices.
	 */
	public void setDisplayedValues(String[] values) {
		getArguments().putStringArray(
				BUNDLE_KEY_DISPLAYED_VALUES, values);
	}

	public int getValue() {
		return picker.getValue();
	}

	public void setMinValue(int min) {
		getArguments().putInt(BUNDLE_KEY_MIN_VALUE, min);
	}

	public void setMaxValue(int max) {
		getArguments().putInt(BUNDLE_KEY_MAX_VALUE, max);
	}

	public void setWrap(boolean wrap) {
		getArguments().putBoolean(BUNDLE_KEY_WRAP, wrap);
	}

	public void setValue(int value) {
		getArguments().putInt(BUNDLE_KEY_VALUE, value);
	}

	public int getBorder() {
		return getArguments().getInt(BUNDLE_KEY_VALUE_BORDER, Integer.MAX_VALUE);
	}

	private String[] getDisplayedValues() {
		return getArguments().getStringArray(BUNDLE_KEY_DISPLAYED_VALUES);
	}

	private int getMinValue() {
		return getArguments().getInt(BUNDLE_KEY_MIN_VALUE, 0);
	}

	private int getMaxValue() {
		// Min and max both default to 0, so a dialog with neither set offers only 0.
		return getArguments().getInt(BUNDLE_KEY_MAX_VALUE, 0);
	}

	private boolean getWrap() {
		// Wrapping is off unless setWrap(true) was called.
		return getArguments().getBoolean(BUNDLE_KEY_WRAP);
	}

	private int getSavedValue() {
		return getArguments().getInt(BUNDLE_KEY_VALUE, 0);
	}

	@Override
	protected android.support.v7.app.AlertDialog.Builder configureBuilder(android.support.v7.app.AlertDialog.Builder builder) {
		// super changes the given builder in place; a null builder makes setView throw here.
		super.configureBuilder(builder);
		builder.setView(R.layout.dialog_picker_number);
		return builder;
	}

	public void setBorder(int border) {
		getArguments().putInt(BUNDLE_KEY_VALUE_BORDER, border);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The base's builder.show() has already built the dialog, so the layout set in
		// configureBuilder can be searched now.
		picker = dialog.findViewById(R.id.numberPicker);
		// Keeps the picker's child views, such as its text field, from taking focus.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		String[] values = getDisplayedValues();
		if (values == null) {
			picker.setMinValue(getMinValue());
			picker.setMaxValue(getMaxValue());
		}
		else {
			picker.setMinValue(0);
			// Three labels give the range 0 to 2.
			picker.setMaxValue(values.length - 1);
			picker.setDisplayedValues(values);
		}

		picker.setWrapSelectorWheel(getWrap());

		// A new dialog takes the value from setValue; a recreated one takes the value that
		// onSaveInstanceState(Bundle) saved under the same key.
		if (savedInstanceState == null)
			picker.setValue(getSavedValue());
		else
			picker.setValue(savedInstanceState
					.getInt(BUNDLE_KEY_VALUE));

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker
					, int oldValue, int newValue) {
				android.support.v7.app.AlertDialog dialog
						= (android.support.v7.app.AlertDialog) getDialog();
				// Each change rechecks the new value against the border.
				updatePositiveButton(dialog, newValue);
			}
		});

		if (dialog instanceof android.support.v7.app.AlertDialog)
			updatePositiveButton((android.support.v7.app.AlertDialog) dialog
					, picker.getValue());

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreateDialog(Bundle) when the dialog is recreated.
		outState.putInt(BUNDLE_KEY_VALUE, picker.getValue());
	}
}
