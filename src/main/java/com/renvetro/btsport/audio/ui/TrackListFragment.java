/*
 * Lists the library tracks from getAllTracks, sorted by title or by BPM, and lets the user pick a
 * track or, in exclude mode, switch tracks in and out. The chosen sort index and the list's scroll
 * state live in the fragment's arguments bundle, so they survive while the fragment instance does.
 * The spinner writes the index, and sortTracks and showTracks read it back. showTracks builds the
 * RowAdapter and click handling on its first call, then swaps items and sections on later calls. A
 * null list only refreshes the current rows.
 */
package com.renvetro.btsport.audio.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.library.RowAdapter;
import com.renvetro.btsport.model.library.TrackRow;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackListFragment extends BaseMusicFragment {

	private List<TrackRow> sortTracks(List<TrackRow> result) {
		// 0: アルファベット順, 1: BPM順
		int sortIndex = getSortIndex();
		// Index 0 sorts by title and 1 by BPM. Any other value returns the list unchanged.
		if (sortIndex == 0) {
			Collator collator = Collator.getInstance(Locale.getDefault());
			// Primary strength compares base letters only, so titles that differ only in case or
			// accents sort as equal.
			collator.setStrength(Collator.PRIMARY);
			result = TrackRow.sortByTitle(result.toArray(new TrackRow[0]), collator);

		} else if (sortIndex == 1) {
			result = TrackRow.sortByBpm(result.toArray(new TrackRow[0]));
		}
		return result;
	}

	/**
	 * トラックリストのインスタンスを生成します。
	 *
	 * @return インスタンス
	 */
	public static TrackListFragment newInstance() {
		TrackListFragment fragment = new TrackListFragment();

		// An empty bundle is attached so that getArguments() is never null here: getSortIndex,
		// saveSortIndex and the list-state calls all read or write it.
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	private void setupViews() {
		TextView tv = (TextView) findViewByIdInRoot(R.id.textView_title);
		if (tv != null)
			tv.setText(isExcludeMode() ? R.string.text_exclude_track
					: R.string.tab_title_track);

		View backView = findViewByIdInRoot(R.id.layout_back_image_area);
		if (backView != null) {
			backView.setVisibility(View.GONE);
		}

		Spinner sort = (Spinner) findViewByIdInRoot(R.id.spinner_sort);
		if (sort != null) {
			sort.setVisibility(isExcludeMode() ? View.GONE : View.VISIBLE);
			sort.getBackground().setColorFilter(
					ContextCompat.getColor(getContext(),
							R.color.blue_light_800),
					PorterDuff.Mode.SRC_ATOP);

			// setupViews runs again on every mode change, so the adapter check keeps the spinner
			// items and listener from being rebuilt each time.
			if (sort.getAdapter() == null) {
				ArrayList<String> items = new ArrayList<String>();
				items.add(getString(R.string.text_sort_alphabet));
				items.add(getString(R.string.text_sort_bpm));
				sort.setAdapter(new SortAdapter(items));

				// The stored index is applied while no listener is attached, and the real listener
				// is attached only afterwards.
				sort.setOnItemSelectedListener(null);
				sort.setSelection(getSortIndex(), false);
				sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The index must be saved before sorting, because sortTracks and
						// showTracks read it back from the arguments rather than from the
						// position.
						saveSortIndex(position);
						showTracks(sortTracks(getAllTracks()));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		}
	}

	private int getSortIndex() {
		Bundle bundle = getArguments();
		// The default of 0 means a fresh instance starts in title order.
		return bundle.getInt(
				"TrackListFragment.BUNDLE_KEY_SORT_INDEX", 0);
	}

	/**
	 * A null result keeps the adapter's current items and only updates the section flag and
	 * redraws. This is how mode and tab changes refresh without reloading.
	 */
	private void showTracks(List<TrackRow> result) {
		final ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if (listView == null)
			return;

		RowAdapter adapter = (RowAdapter) listView.getAdapter();
		if (adapter == null) {
			adapter = new RowAdapter(result);
			adapter.setSectionEnabled(isExcludeMode());
			// The sortable flag is set only here, when the adapter is first created.
			adapter.setSortable(this.fromSelection);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
										int position, long id) {
					// The row is taken from the list's current adapter, so the position matches
					// the items last passed to setItems.
					final TrackRow row = (TrackRow) listView
							.getAdapter().getItem(position);
					if (isExcludeMode()) {
						row.setIncluded(getContext(),
								!row.isIncluded());
						((RowAdapter) listView.getAdapter())
								.notifyDataSetChanged();
					} else {
						notifyTrackSelected(row);
					}
				}
			});
			// Scroll state saved in onPause is restored only once, when the adapter is first
			// created for this view.
			restoreListState(getArguments(), listView);
		}
		if (result != null) {
			TextView text = (TextView) findViewByIdInRoot(R.id.text_no_date);
			if (result.isEmpty())
				text.setVisibility(View.VISIBLE);
			else
				text.setVisibility(View.GONE);

			// Fast scroll is off while items and sections are replaced, then turned back on so the
			// scroller works against the new sections.
			listView.setFastScrollEnabled(false);
			adapter.setItems(result);
			int sortIndex = getSortIndex();
			// Sections are built only for title order. BPM order clears them, so the fast-scroll
			// index matches the current sort.
			if (sortIndex == 0)
				adapter.buildSections();
			else if (sortIndex == 1)
				adapter.clearSections();

			listView.setFastScrollEnabled(true);
		}
		// This runs on every call, including null ones, because the exclude mode may have changed
		// since the adapter was built.
		adapter.setSectionEnabled(isExcludeMode());
		adapter.notifyDataSetChanged();
	}

	private void saveSortIndex(int index) {
		getArguments().putInt(
				"TrackListFragment.BUNDLE_KEY_SORT_INDEX", index);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position goes into the arguments bundle so that restoreListState can find it
		// when the list is next rebuilt.
		ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if (listView != null)
			saveListState(getArguments(), listView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_list_audio_track, container, false);
	}

	@Override
	protected void onModeChanged() {
		super.onModeChanged();

		// Views are set up again first, so the title and spinner visibility follow the new mode
		// before the rows are redrawn with the new section flag.
		setupViews();
		showTracks(null);
	}

	@Override
	public void onTabSelected() {
		super.onTabSelected();
		// The rows are only redrawn, using the items already in the adapter.
		showTracks(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// As ArtistListFragment does, the list is filled again from the media manager on each start.
		reloadTracks();
	}

	@Override
	public void reloadTracks() {
		super.reloadTracks();

		showTracks(sortTracks(getAllTracks()));
	}

	/**
	 * Supplies the two fixed sort labels to the spinner. Every item has id 0, and recycled views
	 * are reused when given.
	 */
	private class SortAdapter extends BaseAdapter {
		private ArrayList<String> items;

		public SortAdapter(ArrayList<String> list) {
			this.items = list;
		}

		public String getItemText(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemText(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getDropDownView(int position, View convertView,
									ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(
						getContext(),
						R.layout.view_spinner_item_drop_down, null);
			TextView tv = convertView
					.findViewById(R.id.textView);
			if (tv != null)
				tv.setText(getItemText(position));
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(
						getContext(), R.layout.view_spinner_item,
						null);
			TextView tv = convertView
					.findViewById(R.id.textView);
			if (tv != null)
				tv.setText(getItemText(position));
			return convertView;
		}
	}
}
