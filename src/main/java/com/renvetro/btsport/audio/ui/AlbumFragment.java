/*
 * Shows one level of the album browser: its arguments decide whether it lists albums (all of them,
 * or one artist's) or the tracks of one album. The artist and album are stored by name and looked
 * up again through the service's media manager each time they are needed. onStart registers the
 * fragment and builds the list through getItems and updateList; mode changes and tab selection
 * later only redraw the adapter already attached. A tap either toggles inclusion (in exclude mode)
 * or pushes a nested AlbumFragment or reports a track. onPause saves the scroll state into the
 * arguments bundle, and restoreListState reads it back when the adapter is first built.
 */
package com.renvetro.btsport.audio.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.library.Album;
import com.renvetro.btsport.model.library.Artist;
import com.renvetro.btsport.model.library.LibraryRow;
import com.renvetro.btsport.model.library.RowAdapter;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.service.MainService;

import java.util.Collections;
import java.util.List;

/**
 * Lists the albums of the Album tab or of one artist. A tap on an album pushes another
 * AlbumFragment, which lists that album's tracks (only the artist's, when there is an artist).
 */
public class AlbumFragment
        extends BaseMusicFragment
        implements FragmentManager.OnBackStackChangedListener {

	/**
	 * The artist name, looked up again through the media manager. Absent on the Album tab.
	 */
	private static final String BUNDLE_KEY_ARTIST_NAME = "AlbumFragment.BUNDLE_KEY_ARTIST_NAME";

	/**
	 * The album name, looked up again through the media manager. Present only on a track screen.
	 */
	private static final String BUNDLE_KEY_ALBUM_NAME = "AlbumFragment.BUNDLE_KEY_ALBUM_NAME";

	/**
	 * The Album tab: every album.
	 * @return インスタンス
	 */
	public static AlbumFragment newInstance() {
		final AlbumFragment frag = new AlbumFragment();
		// An empty bundle is always set, so the other factories and isTrackList can call
		// getArguments() without a null check.
		final Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The albums of one artist.
	 * @return インスタンス
	 */
	public static AlbumFragment newInstance(Artist artist) {
		final AlbumFragment frag = newInstance();
		// Only the name goes into the bundle; getArtist resolves it again each time, so a name the
		// media manager no longer knows gives a null artist.
		frag.getArguments().putString(BUNDLE_KEY_ARTIST_NAME, artist.artistName);
		return frag;
	}

	/**
	 * The tracks of one album, limited to the artist's when the artist is not null.
	 */
	private static AlbumFragment newInstance(Album album, Artist artist) {
		// Building on the artist factory keeps the artist key, so the track screen of an artist's
		// album still knows the artist and filters its tracks by it.
		final AlbumFragment frag = artist != null ? newInstance(artist) : newInstance();
		frag.getArguments().putString(BUNDLE_KEY_ALBUM_NAME, album.albumName);
		return frag;
	}

	/**
	 * True on an album's track screen, false on an album list.
	 */
	private boolean isTrackList() {
		return getArguments().containsKey(BUNDLE_KEY_ALBUM_NAME);
	}

	/**
	 * The artist of this screen, or null on the Album tab (or when the media manager lacks it).
	 */
	private Artist getArtist() {
		final MainService service = getMainService();
		final Bundle args = getArguments();
		// A missing service or media manager also gives null, so callers must handle a null artist
		// even when the key is present.
		if(service != null && service.getMediaManager() != null
				&& args.containsKey(BUNDLE_KEY_ARTIST_NAME)) {
			return service.getMediaManager().getArtist(args.getString(BUNDLE_KEY_ARTIST_NAME));
		}
		return null;
	}

	/**
	 * The album of a track screen, or null on an album list (or when the media manager lacks it).
	 */
	private Album getAlbum() {
		final MainService service = getMainService();
		final Bundle args = getArguments();
		if(service != null && service.getMediaManager() != null
				&& args.containsKey(BUNDLE_KEY_ALBUM_NAME)) {
			return service.getMediaManager().getAlbum(args.getString(BUNDLE_KEY_ALBUM_NAME));
		}
		return null;
	}

	/**
	 * The albums of an album list, or the tracks of a track screen.
	 */
	private List<? extends LibraryRow> getItems() {
		// The artist is fetched before the branch because both the album list and the filtered
		// track list depend on it.
		final Artist artist = getArtist();
		if(!isTrackList()) {
			return getAlbumList(artist);
		}
		final Album album = getAlbum();
		// An album name that no longer resolves shows an empty track list rather than failing.
		if(album == null) {
			return Collections.<TrackRow>emptyList();
		}
		// E.g. Album tab, then an album: the artist is null, so every track of the album is
		// listed. Artist screen, then an album: only that artist's tracks, through
		// getFilteredTracks.
		return artist == null ? getAlbumTracks(album) : getFilteredTracks(album, artist);
	}

	/**
	 * リスト更新
	 */
	private void updateList(List<? extends LibraryRow> items) {
		final ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if(listView == null) {
			return;
		}

		// As in ArtistListFragment, an existing adapter is reused and items are ignored, so
		// callers pass null just to redraw.
		RowAdapter adapter = (RowAdapter)listView.getAdapter();
		if(adapter != null) {
			// Exclude mode may have changed since the adapter was built, so section display is
			// applied again before the redraw.
			adapter.setSectionEnabled(isExcludeMode());
			adapter.notifyDataSetChanged();
		}
		else if(items != null) {
			// Captured once for the adapter and the click listener; it is not looked up again
			// while this adapter is attached.
			final Artist artist = getArtist();
			adapter = new RowAdapter(items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final LibraryRow row = (LibraryRow) getItem(position);
					// Track rows keep the adapter's default binding.
					if(!(row instanceof Album)) {
						return super.getView(position, convertView, parent);
					}
					// Album rows are bound for this screen's artist: its name and its tracks'
					// exclusion. On the Album tab the artist is null, as in Album.bindView.
					if(convertView == null) {
						// A recycled view is rebound as it is; a new one is created only when none
						// is passed in.
						convertView = row.createView(parent.getContext(), null);
					}
					((Album) row).bindAlbumRow(this, convertView, artist);
					return convertView;
				}
			};
			// Tracks are in track-number order, so only album lists get sections.
			if(!isTrackList()) {
				adapter.buildSections();
			}
			adapter.setSectionEnabled(isExcludeMode());
			// Sortability follows fromSelection, which nested track screens copy from this screen
			// below.
			adapter.setSortable(fromSelection);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The item comes from the adapter that is attached now, not from items, so it
					// matches the row that was tapped.
					final Object item = listView.getAdapter().getItem(position);
					if(item instanceof Album) {
						final Album album = (Album) item;
						if(isExcludeMode()) {
							// The album's inclusion is toggled for this screen's artist (null on
							// the Album tab), and the redraw shows the new state.
							album.setIncludedForArtist(getContext(), artist, !album.isIncludedFor(artist));
							((RowAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
						else {
							final AlbumFragment innerFragment = newInstance(album, artist);
							// The track screen inherits this screen's fromSelection flag.
							innerFragment.fromSelection = AlbumFragment.this.fromSelection;
							// The track screen goes on the list manager's back stack; once it is
							// popped and the stack is empty, onBackStackChanged redraws this list
							// so changes made there show.
							replaceFragment(R.id.layout_content, getListManager(), innerFragment);
						}
					}
					else {
						// Every item that is not an Album is cast to TrackRow, so these lists may
						// hold only albums or track rows.
						final TrackRow row = (TrackRow) item;
						if(isExcludeMode()) {
							row.setIncluded(getContext(), !row.isIncluded());
							((RowAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
						else {
							notifyTrackSelected(row);
						}
					}
				}
			});

			// Scroll state is restored only when the adapter is first created and attached.
			restoreListState(getArguments(), listView);
			((TextView)findViewByIdInRoot(R.id.text_no_date)).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The title follows exclude mode and the screen. Only a track screen shows the back image
	 * area, with the album's artwork.
	 */
	private void updateTitle() {
		// The album is resolved first because it decides both the title and whether the artwork
		// area shows.
		final Album album = getAlbum();
		final TextView textView = (TextView)findViewByIdInRoot(R.id.textView_title);
		if(textView != null) {
			if(isExcludeMode()) {
				textView.setText(isTrackList() ? R.string.text_exclude_track : R.string.text_exclude_album);
			}
			else if(album != null) {
				// A track screen takes the album's name as its title even when an artist is also
				// present.
				textView.setText(album.getDisplayName(getContext()));
			}
			else {
				final Artist artist = getArtist();
				if(artist != null) {
					textView.setText(artist.getDisplayName(getContext()));
				}
				else {
					textView.setText(R.string.tab_title_album);
				}
			}
		}
		final View backImageArea = findViewByIdInRoot(R.id.layout_back_image_area);
		if(backImageArea != null) {
			backImageArea.setVisibility(album != null ? View.VISIBLE : View.GONE);
			final ImageView imageView = (ImageView) findViewByIdInRoot(R.id.imageView_artwork);
			if(album != null && imageView != null && !album.albumIds.isEmpty()) {
				// Only the first of albumIds is used for the artwork; an album with no ids shows
				// the area without loading an image.
				loadArtwork(getContext(), album.albumIds.iterator().next(), imageView, null);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		final ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if(listView != null) {
			// Saved under the same key restoreListState reads.
			saveListState(getArguments(), listView);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_audio_album, container, false);
	}

	@Override
	public void onBackStackChanged() {
		// バックスタックが空のときのみリストを更新
		if (getListManager().getBackStackEntryCount() == 0) {
			// With an adapter already attached these items are ignored and the list is only
			// redrawn (see updateList).
			updateList(getItems());
		}
	}

	@Override
	protected void onModeChanged() {
		super.onModeChanged();
		updateTitle();
		// null only redraws an existing list in the new mode. It never builds one.
		updateList(null);
	}

	@Override
	public void onTabSelected() {
		super.onTabSelected();
		// Selecting the tab redraws in the current mode; it never reloads the items.
		updateList(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is set here once; after that only onModeChanged updates it.
		updateTitle();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregisterListener in onStop().
		registerListener(this);
		// Builds the list on the first start; when the view still holds an adapter from an earlier
		// start, this only redraws it.
		updateList(getItems());
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterListener(this);
	}

}
