/*
 * Builds alert dialogs from a title, a message, button labels and a request id kept in the
 * fragment's arguments, and reports user actions to DialogFragmentManager. The manager finds the
 * right listener through an id that createFragment stored in that same bundle. onCreateDialog
 * passes a new builder to configureBuilder, which subclasses extend to add their own views, and
 * then shows it. A cancel of the dialog itself, such as by the back key, reaches the listener as a
 * dismiss.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Settings are kept in the bundle from getArguments() under the keys below, and the builder reads
 * them when the dialog is built, so the setters must run before that.
 */
public class BaseDialogFragment extends android.support.v4.app.DialogFragment {
	protected static final String BUNDLE_KEY_TITLE = "BaseDialogFragment.BUNDLE_KEY_TITLE";
	protected static final String BUNDLE_KEY_MESSAGE = "BaseDialogFragment.BUNDLE_KEY_MESSAGE";
	protected static final String BUNDLE_KEY_REQUEST_ID = "BaseDialogFragment.BUNDLE_KEY_REQUEST_ID";
	protected static final String BUNDLE_KEY_POSITIVE_TITLE = "BaseDialogFragmentBUNDLE_KEY_POSITIVE_TITLE";
	protected static final String BUNDLE_KEY_NEGATIVE_TITLE = "BaseDialogFragmentBUNDLE_KEY_NEGATIVE_TITLE";

	/**
	 * Returns null for a null builder, and otherwise the same builder so calls can be chained.
	 * With no arguments bundle the builder is left as it is. Title and message are set even when
	 * unset, as null. A button is added only if its label key exists, so a dialog on which neither
	 * button setter ran has no buttons.
	 */
	protected android.support.v7.app.AlertDialog.Builder configureBuilder(android.support.v7.app.AlertDialog.Builder builder) {
		if (builder == null)
			return null;

		Bundle bundle = getArguments();
		if (bundle != null) {
			String title = bundle.getString(BUNDLE_KEY_TITLE, null);
			String message = bundle.getString(BUNDLE_KEY_MESSAGE, null);
			builder.setTitle(title);
			builder.setMessage(message);
			if (bundle.containsKey(BUNDLE_KEY_POSITIVE_TITLE)) {
				builder.setPositiveButton(
					bundle.getString(BUNDLE_KEY_POSITIVE_TITLE)
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DialogFragmentManager.getInstance().notifyShow(BaseDialogFragment.this);
						}
					}
				);
			}
			if (bundle.containsKey(BUNDLE_KEY_NEGATIVE_TITLE)) {
				builder.setNegativeButton(
					bundle.getString(BUNDLE_KEY_NEGATIVE_TITLE)
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// AlertDialog closes itself when a button is clicked, so this only
							// reports the cancel.
							DialogFragmentManager.getInstance().notifyCancel(BaseDialogFragment.this);
						}
					}
				);
			}
		}

		return builder;
	}

	public int getRequestId() {
		return getArguments().getInt(BUNDLE_KEY_REQUEST_ID, 0);
	}

	public void setPositiveTitle(String title) {
		// A null title is ignored, so an earlier label stays and a configured button cannot be
		// removed through this setter.
		if (title != null)
			getArguments().putString(BUNDLE_KEY_POSITIVE_TITLE, title);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		configureBuilder(builder);
		// show() creates and displays the dialog, so subclass overrides can call findViewById on
		// the returned dialog as soon as super returns.
		Dialog dialog = builder.show();
		// Only outside taps are disabled; the back key still cancels and reaches onCancel below.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public void setNegativeTitle(String title) {
		if (title != null)
			getArguments().putString(BUNDLE_KEY_NEGATIVE_TITLE, title);
	}

	public void setRequestId(int requestId) {
		getArguments().putInt(BUNDLE_KEY_REQUEST_ID, requestId);
	}

	public void setTitle(String title) {
		if (title != null)
			getArguments().putString(BUNDLE_KEY_TITLE, title);
	}

	public void setMessage(String message) {
		if (message != null)
			getArguments().putString(BUNDLE_KEY_MESSAGE, message);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		DialogFragmentManager.getInstance().notifyDismiss(this);
	}
}
