/*
 * A base class for rows in a sectioned list. It extends Observable so rows can observe one
 * another. Subclasses supply the view, the binding and a sort key, and getSectionLetter turns the
 * key's first character into a cached uppercase section letter.
 */
package com.renvetro.btsport.model.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Observable;

public abstract class LibraryRow extends Observable implements Serializable{
	public int displayMode;
	private String sectionLetter;

	public abstract View createView(Context context, ViewGroup parent);
	public abstract void bindView(RowAdapter adapter, View view);
	protected abstract String getSortKey();
	
	/**
	 * Computed once and cached, so later sort-key changes are not reflected. "abba" gives "A", and
	 * an empty key gives "".
	 */
	public String getSectionLetter() {
		if(sectionLetter == null) {
			String firstAlpha = getSortKey();
			if(!TextUtils.isEmpty(firstAlpha)) {
				firstAlpha = firstAlpha.substring(0, 1);
				sectionLetter = firstAlpha.toUpperCase();
			}else {
				sectionLetter = "";
			}
		}
		return sectionLetter;
	}
	@Override
	public String toString() {
		// Null until getSectionLetter has run at least once.
		return sectionLetter;
	}
	
	/**
	 * A placeholder row with no view and an empty sort key.
	 */
	public static class EmptyRow extends LibraryRow {

		@Override
		public View createView(Context context, ViewGroup parent) {
			return null;
		}

		@Override
		public void bindView(RowAdapter adapter, View view) {
		}
		@Override
		protected String getSortKey() {
			return "";
		}
	}
}
