/*
 * Keeps one process-wide map from string ids to DialogListeners. A listener is stored under an id
 * from generateId or registerListener, and createFragment writes that listener's id into a new
 * fragment's arguments. The fragment's notify calls look the listener up by that id, and nothing
 * happens when no listener is registered under it.
 */
package com.renvetro.btsport.dialog;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Locale;

public final class DialogFragmentManager {
	/**
	 * The holder class is loaded on the first getInstance call, so the single instance is created
	 * lazily.
	 */
	private static final class SingletonHolder {
		private static final DialogFragmentManager INSTANCE = new DialogFragmentManager();
	}

	public static DialogFragmentManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static <T extends BaseDialogFragment> T createFragment(Class<T> clazz
			, DialogListener listener) {
		BaseDialogFragment fragment = null;
		try {
			// Needs a public no-argument constructor; if creating the fragment throws, the
			// exception is printed and null is returned.
			fragment = clazz.newInstance();
			Bundle args = new Bundle();
			String id = listener.getListenerId(getInstance());
			if (id != null)
				args.putString(BUNDLE_KEY_LISTENER_ID, id);
			fragment.setArguments(args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		@SuppressWarnings("unchecked")
		T result = (T) fragment;

		return result;
	}

	private static final String BUNDLE_KEY_LISTENER_ID
			= "DialogFragmentManager.BUNDLE_KEY_LISTENER_ID";

	public interface DialogListener {
		String getListenerId(DialogFragmentManager manager);
		void onShow(BaseDialogFragment fragment);
		void onCancel(BaseDialogFragment fragment);
		void onDismiss(BaseDialogFragment fragment);
	}

	private HashMap<String, DialogListener> listeners
			= new HashMap<>();

	private DialogListener findListener(BaseDialogFragment fragment) {
		Bundle args = fragment.getArguments();
		if (args != null
			&& args.containsKey(BUNDLE_KEY_LISTENER_ID)) {
			String key = args.getString(BUNDLE_KEY_LISTENER_ID);
			return listeners.get(key);
		}

		return null;
	}

	public String generateId(DialogListener listener) {
		String format = "%s@%d";
		// The id is the class name plus the uptime in milliseconds, for example ending in @52340.
		// Two calls for one listener class in the same millisecond yield the same id, and the
		// later put replaces the earlier listener.
		String id = String.format(Locale.getDefault(), format
				, listener.getClass().getName(), SystemClock.uptimeMillis());
		listeners.put(id, listener);
		return id;
	}

	protected void notifyShow(BaseDialogFragment fragment) {
		DialogListener listener = findListener(fragment);
		if (listener != null)
			listener.onShow(fragment);
	}

	public void registerListener(DialogListener listener, String id) {
		listeners.put(id, listener);
	}

	protected void notifyCancel(BaseDialogFragment fragment) {
		DialogListener listener = findListener(fragment);
		if (listener != null)
			listener.onCancel(fragment);
	}

	public void unregisterListener(DialogListener listener) {
		listeners.remove(listener.getListenerId(getInstance()));
	}

	protected void notifyDismiss(BaseDialogFragment fragment) {
		DialogListener listener = findListener(fragment);
		if (listener != null)
			listener.onDismiss(fragment);
	}
}
