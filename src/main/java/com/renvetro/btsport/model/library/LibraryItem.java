/*
 * A base for library entries that can be excluded. It keeps an included flag, starting true, with
 * three setters: plain, silent (which subclasses override to cascade), and one that notifies
 * Observable observers. It also has helpers that replace a null or "<unknown>" name with a
 * localized placeholder.
 */
package com.renvetro.btsport.model.library;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.audio.jram.R;

public abstract class LibraryItem extends LibraryRow {

	/**
	 * New items start included until set otherwise.
	 */
	private boolean included = true;

	/**
	 * Only the exact text "<unknown>" counts. Null does not, unlike in the *OrUnknown helpers,
	 * which treat null as unknown too.
	 */
	protected static boolean isUnknownValue(String value) {
		if(TextUtils.equals(value, "<unknown>")) {
			return true;
		}
		return false;
	}

	protected String artistOrUnknown(Context context, String artistName) {
		if(artistName == null || TextUtils.equals(artistName, "<unknown>")) {
			return context.getString(R.string.text_unknown_artist);
		}
		return artistName;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}
	
	public boolean isIncluded() {
		return included;
	}

	protected String albumOrUnknown(Context context, String albumName) {
		if(albumName == null || TextUtils.equals(albumName, "<unknown>")) {
			return context.getString(R.string.text_unknown_album);
		}
		return albumName;
	}

	protected void notifyChanged() {
		// Observable.notifyObservers does nothing unless setChanged was called first, so these two
		// calls must stay in this order.
		setChanged();
		notifyObservers();
	}

	public void setIncludedAndNotify(boolean included) {
		setIncluded(included);
		notifyChanged();
	}
	
	protected String titleOrUnknown(Context context, String trackName) {
		if(trackName == null || TextUtils.equals(trackName, "<unknown>")) {
			return context.getString(R.string.text_unknown_title);
		}
		return trackName;
	}

	/**
	 * Sets the value without notifying observers.
	 */
	public void setIncludedSilently(boolean included) {
		setIncluded(included);
	}
}
