/*
 * Shows the dialog_progress layout, set in configureBuilder, in a dialog that cannot be cancelled,
 * so only its owner removes it.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.renvetro.audio.jram.R;

/**
 * The message from setMessage with a spinner below it, and no buttons. It cannot be cancelled, so
 * it stays until its owner dismisses it.
 */
public class ProgressDialog extends BaseDialogFragment {
	@Override
	protected android.support.v7.app.AlertDialog.Builder configureBuilder(android.support.v7.app.AlertDialog.Builder builder) {
		super.configureBuilder(builder);
		builder.setView(R.layout.dialog_progress);
		return builder;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Applied to the dialog when the fragment's activity is created, so back does not close it.
		setCancelable(false);
		return super.onCreateDialog(savedInstanceState);
	}
}
