/*
 * An album row that can be built from several cursor rows: each row adds its album id and artist
 * name to sets, while the name is overwritten. addTrack registers the album as an observer of each
 * TrackRow, and every track change re-notifies the album's own observers, such as an Artist.
 * setIncludedForArtist changes the tracks in memory, then writes is_exclude through
 * AudioDataManager.updateTracks for the album's ids and the artist's ids. bindAlbumRow has a
 * sortable style without exclusion styling or a checkbox, and a normal style where a checked box
 * means excluded.
 */
package com.renvetro.btsport.model.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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

/**
 * Groups rows with the same album name, which may span several album ids and artists. Its included
 * state comes from its tracks, which it observes.
 */
public class Album extends LibraryItem implements Observer{
	/**
	 * Passed as the album filter for database updates. More than one id makes hasMultipleArtists
	 * true.
	 */
	public final Set<Long> albumIds = new HashSet<Long>();
	/**
	 * When the album has exactly one id and one name, that name becomes the row subtitle.
	 */
	private final Set<String> artistNames = new HashSet<String>();

	/**
	 * Keyed by mediaId, so addTrack ignores a second track with the same id.
	 */
	private final Map<Long, TrackRow> tracks = new HashMap<Long, TrackRow>();
	public String albumName;
	
	/**
	 * Sorts the given array in place and returns a list view backed by it. Unknown names sort
	 * first and tie with each other: Zed, <unknown>, Abba becomes <unknown>, Abba, Zed.
	 */
	public static List<Album> sortAlbums(Album[] albums, final Collator collator) {
		Arrays.sort(albums, new Comparator<Album>() {
			@Override
			public int compare(Album lhs, Album rhs) {
				boolean lhsUnknown = isUnknownValue(lhs.albumName);
				boolean rhsUnknown = isUnknownValue(rhs.albumName);
				if(lhsUnknown && rhsUnknown) {
					return 0;
				}else if(lhsUnknown) {
					return -1;
				}else if(rhsUnknown) {
					return 1;
				}else {
					return collator.compare(lhs.albumName, rhs.albumName);
				}
			}
		});
		return Arrays.asList(albums);
	}
	
	@Override
	public View createView(Context context, ViewGroup parent) {
		return View.inflate(context, R.layout.view_row_album, parent);
	}

	public String getDisplayName(Context context) {
		return albumOrUnknown(context, albumName);
	}

	/**
	 * Updates the exclusion of this album's tracks by the given artist and stores it.
	 */
	public void setIncludedForArtist(Context context, Artist artist, boolean included) {
		// Returns early when nothing would change. Included means at least one matching track is
		// included, so requesting true while one track is included and others are excluded does
		// nothing.
		if(isIncludedFor(artist) != included) {
			setIncludedForTracks(included, artist);
			ContentValues values = new ContentValues();
			// Read after the tracks change, so it holds the new state.
			values.put("is_exclude", !isIncludedFor(artist));

			List<String> artistIds = new ArrayList<String>();
			List<String> albumIds = new ArrayList<String>();

			for(long albumId: this.albumIds) {
				albumIds.add(String.valueOf(albumId));
			}

			// With a null artist, artistIds stays empty and only album ids are passed.
			if(artist != null) {
				for(long artistId: artist.artistIds) {
					artistIds.add(String.valueOf(artistId));
				}
			}

			AudioDataManager.updateTracks(context, values, artistIds, albumIds, null);
		}
	}

	public void loadFromCursor(Cursor cursor) {
		// Each loaded row overwrites albumName, and its id and artist are added to the sets.
		albumName = cursor.getString(cursor.getColumnIndex("album"));
		Long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
		albumIds.add(albumId);
		
		String artistName = cursor.getString(cursor.getColumnIndex("artist"));
		artistNames.add(artistName);
	}

	@Override
	public void bindView(RowAdapter adapter, View view) {
		bindAlbumRow(adapter, view, null);
	}
	
	/**
	 * artist is non-null when the album appears under an artist. Then the subtitle shows that
	 * artist, and the checkbox uses only that artist's tracks. With null, the whole album is used.
	 */
	public void bindAlbumRow(final RowAdapter adapter, View view, final Artist artist) {
		if(view != null) {
			final Context context = view.getContext();
			int textPrimaryColorId = R.color.gray_500;
			int textColorId = R.color.gray_dark_700;
			int backgroundId = R.drawable.background_row;
			// The sortable style ignores inclusion and leaves the checkbox untouched.
			if(adapter != null && adapter.isSortable()) {
				Drawable background = ContextCompat.getDrawable(context, R.drawable.background_row);
				view.setBackground(background);

				TextView nameView = view.findViewById(R.id.textView_first);
				if(nameView != null) {
					nameView.setTextColor(ContextCompat.getColor(context, R.color.gray_dark_700));
					nameView.setText(albumName);
				}

				TextView artistView = view.findViewById(R.id.textView_second);
				if(artistView != null) {
					String artistName = "";
					if(artist != null) {
						artistName = artist.getDisplayName(context);
					}else if(!hasMultipleArtists()) {
						// Left empty when hasMultipleArtists is true; a single or missing name
						// goes through artistOrUnknown.
						artistName = artistOrUnknown(context, artistNames.size() > 0 ? artistNames.iterator().next() : null);
					}
					artistView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
					artistView.setText(artistName);
				}
			}else {
				if(!isIncluded()) {
					backgroundId = R.drawable.background_row_exclusion;
				}
				Drawable background = ContextCompat.getDrawable(context, backgroundId);
				view.setBackground(background);

				if(!isIncluded()) {
					textColorId = R.color.gray_200;
				}
				TextView nameView = view.findViewById(R.id.textView_first);
				if(nameView != null) {
					nameView.setTextColor(ContextCompat.getColor(context, textColorId));
					nameView.setText(albumName);
				}

				TextView artistView = view.findViewById(R.id.textView_second);
				if(artistView != null) {
					String artistName = "";
					if(artist != null) {
						artistName = artist.getDisplayName(context);
					}else if(!hasMultipleArtists()) {
						artistName = artistOrUnknown(context, artistNames.size() > 0 ? artistNames.iterator().next() : null);
					}
					if(!isIncluded()) {
						textPrimaryColorId = R.color.gray_200;
					}
					artistView.setTextColor(ContextCompat.getColor(context, textPrimaryColorId));
					artistView.setText(artistName);
				}

				CheckBox checkBox = view.findViewById(R.id.checkbox);
				if(checkBox != null && adapter != null) {
					boolean showCheckbox = adapter.isSectionEnabled() && isCheckable();
					checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
					// The old listener is removed before setChecked, so binding a reused view does
					// not run setIncludedForArtist.
					checkBox.setOnCheckedChangeListener(null);
					// Checked means excluded, the inverse of included.
					checkBox.setChecked(!isIncludedFor(artist));
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							setIncludedForArtist(context, artist, !isChecked);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Runs on every track change. Unlike Artist.update, it notifies its observers even when the
	 * derived state is unchanged. The inherited field it sets is not read, because isIncluded is
	 * overridden.
	 */
	@Override
	public void update(Observable observable, Object arg) {
		setIncludedAndNotify(isIncluded());
	}
	
	/**
	 * Registers as an observer once per mediaId, so one change to a track triggers update once.
	 */
	public void addTrack(TrackRow track) {
		if(tracks.containsKey(track.mediaId)) {
			return;
		}
		track.addObserver(this);
		tracks.put(track.mediaId, track);
	}
	
	/**
	 * Each track's setIncludedAndNotify triggers update on this album, and through it on observing
	 * artists, once per track.
	 */
	public void setIncludedForTracks(boolean included, Artist artist) {
		for(TrackRow track: getTracksFor(artist)) {
			track.setIncludedAndNotify(included);
		}
	}

	@Override
	public boolean isIncluded() {
		return isIncludedFor(null);
	}
	
	public boolean isIncludedFor(Artist artist) {
		// True as soon as any matching track is included. With no matching tracks, the result is
		// false.
		boolean result = false;
		for(TrackRow row: getTracksFor(artist)) {
			result = row.isIncluded();
			if(result) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Tracks match by artist name through TextUtils.equals, not by artist id. A null name matches
	 * only tracks whose artist is also null.
	 */
	public List<TrackRow> getTracksFor(Artist artist) {
		Collection<TrackRow> values = tracks.values();
		ArrayList<TrackRow> tracksFor = new ArrayList<TrackRow>();
		for(TrackRow track: values) {
			if(artist != null) {
				if(!TextUtils.equals(artist.artistName, track.artist)) {
					continue;
				}
			}
			tracksFor.add(track);
		}
		return tracksFor;
	}
	
	/**
	 * Unknown albums get an empty key, so their section letter is empty.
	 */
	@Override
	protected String getSortKey() {
		if(isUnknownValue(albumName)) {
			return "";
		}
		return albumName;
	}
	
	@Override
	public void setIncludedSilently(boolean included) {
		// Only the tracks change, because this album's included state is always derived from them.
		setIncludedForTracks(included, null);
	}
	
	public boolean isCheckable() {
		return true;
	}
	
	/**
	 * Also true for one artist spread across two album ids, which leaves the subtitle empty.
	 */
	public boolean hasMultipleArtists() {
		return albumIds.size() > 1 || artistNames.size() > 1;
	}
}
