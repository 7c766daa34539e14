/*
 * An artist row built from one or more cursor rows, with ids collected and the name overwritten by
 * each row. It observes each album added through addAlbum. On each album change, update recomputes
 * inclusion from whether any album has an included track by this artist, and notifies only on
 * change. setIncludedForAll sets the flag, pushes it to this artist's tracks in every album, then
 * stores is_exclude for the artist ids. bindView styles the row, and in the normal style a checked
 * box means excluded.
 */
package com.renvetro.btsport.model.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class Artist extends LibraryItem implements Observer{
	/**
	 * Passed as the only filter when setIncludedForAll writes to the database.
	 */
	public final Set<Long> artistIds = new HashSet<Long>();
	public String artistName;

	public List<Album> albums;
	/**
	 * Keyed by album name, so a second Album object with the same name is ignored.
	 */
	private final Map<String, Album> albumsByName = new HashMap<String, Album>();

	/**
	 * Uses the same ordering as Album.sortAlbums: unknown first, then collator order, with the
	 * array sorted in place.
	 */
	public static List<Artist> sortArtists(Artist[] artists, final Collator collator) {
		Arrays.sort(artists, new Comparator<Artist>() {
			@Override
			public int compare(Artist lhs, Artist rhs) {
				boolean lhsUnknown = isUnknownValue(lhs.artistName);
				boolean rhsUnknown = isUnknownValue(rhs.artistName);
				if(lhsUnknown && rhsUnknown) {
					return 0;
				}else if(lhsUnknown) {
					return -1;
				}else if(rhsUnknown) {
					return 1;
				}else {
					return collator.compare(lhs.artistName, rhs.artistName);
				}
			}
		});
		return Arrays.asList(artists);
	}
	
	@Override
	public View createView(Context context, ViewGroup parent) {
		return View.inflate(context, R.layout.view_row_artist, parent);
	}

	public String getDisplayName(Context context) {
		return artistOrUnknown(context, artistName);
	}

	/**
	 * Does nothing when the state already matches. The update passes only the artist ids, with
	 * null album and last filters.
	 */
	public void setIncludedForAll(Context context, boolean included) {
		if(isIncluded() != included) {
			// Each track change notifies its album, whose update then calls this artist's update,
			// so the flag is recomputed from the tracks during this call.
			setIncludedSilently(included);
			ContentValues values = new ContentValues();
			// Read after setIncludedSilently, so it reflects the new state.
			values.put("is_exclude", !isIncluded());

			List<String> artistIds = new ArrayList<String>();
			for(long artistId: this.artistIds) {
				artistIds.add(String.valueOf(artistId));
			}

			AudioDataManager.updateTracks(context, values, artistIds, null, null);
		}
	}

	/**
	 * Each row adds its id, and artistName keeps the last row's value.
	 */
	public void loadFromCursor(Cursor cursor) {
		artistName = cursor.getString(cursor.getColumnIndex("artist"));
		Long artistId = cursor.getLong(cursor.getColumnIndex("artist_id"));
		artistIds.add(artistId);
	}

	public void addAlbum(Album album) {
		if(albumsByName.containsKey(album.albumName)) {
			return;
		}
		album.addObserver(this);
		albumsByName.put(album.albumName, album);
	}
	
	@Override
	public void bindView(final RowAdapter adapter, View view) {
		if(view != null) {
			final Context context = view.getContext();
			int textColorId = R.color.gray_dark_700;
			int backgroundId = R.drawable.background_row;
			if(adapter != null && adapter.isSortable()) {
				Drawable background = ContextCompat.getDrawable(context, backgroundId);
				view.setBackground(background);

				// R.id.textView is used without a null check, so the inflated layout must contain
				// it.
				TextView nameView = view.findViewById(R.id.textView);
				nameView.setTextColor(ContextCompat.getColor(context, R.color.gray_dark_700));
				nameView.setText(getDisplayName(context));
			}else {
				if(!isIncluded()) {
					backgroundId = R.drawable.background_row_exclusion;
				}
				Drawable background = ContextCompat.getDrawable(context, backgroundId);
				view.setBackground(background);

				if(!isIncluded()) {
					textColorId = R.color.gray_200;
				}
				TextView nameView = view.findViewById(R.id.textView);
				nameView.setTextColor(ContextCompat.getColor(context, textColorId));
				nameView.setText(getDisplayName(context));

				CheckBox checkBox = view.findViewById(R.id.checkbox);
				if(checkBox != null && adapter != null) {
					boolean showCheckbox = adapter.isSectionEnabled() && isCheckable();
					checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
					// The old listener is removed before setChecked, so binding a reused view does
					// not run setIncludedForAll.
					checkBox.setOnCheckedChangeListener(null);
					// Checked means excluded, the inverse of included.
					checkBox.setChecked(!isIncluded());
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							setIncludedForAll(context, !isChecked);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
	
	@Override
	public void update(Observable observable, Object arg) {
		// Becomes true if any album has an included track by this artist. With no albums, it is
		// false.
		boolean anyAlbumIncluded = false;
		for(Album album:	albumsByName.values()) {
			anyAlbumIncluded = album.isIncludedFor(this);
			if(anyAlbumIncluded) {
				break;
			}
		}
		// Notifies only on a real change, so repeated album notifications with the same result
		// stop here.
		if(isIncluded() != anyAlbumIncluded) {
			setIncludedAndNotify(anyAlbumIncluded);
		}
	}
	
	@Override
	protected String getSortKey() {
		if(isUnknownValue(artistName)) {
			return "";
		}
		return artistName;
	}
	
	/**
	 * Sets this artist's own flag first, then changes only the tracks that match this artist in
	 * each album.
	 */
	@Override
	public void setIncludedSilently(boolean included) {
		super.setIncludedSilently(included);
		Collection<Album> values = albumsByName.values();
		for(Album album:	values) {
			album.setIncludedForTracks(included, this);
		}
	}
	
	public boolean isCheckable() {
		return true;
	}
	
	/**
	 * Returns the live map, not a copy, so changes to it affect the duplicate check in addAlbum.
	 */
	public Map<String, Album> getAlbumsByName(){
		return albumsByName;
	}
}
