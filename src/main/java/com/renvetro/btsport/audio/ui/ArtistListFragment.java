/*
 * Shows the library's artists in a ListView. In exclude mode a tap toggles the artist's inclusion;
 * otherwise it opens the artist's albums in a nested AlbumFragment. The fragment is a back-stack
 * listener from onStart() to onStop(), and it rebuilds the list from getArtistList() on start and
 * whenever the nested stack becomes empty. Mode and tab changes call updateList(null), which only
 * refreshes an adapter that already exists. The scroll position travels through the fragment
 * arguments: onPause() saves it, and it is restored when a new adapter is installed.
 */
package com.renvetro.btsport.audio.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.library.Artist;
import com.renvetro.btsport.model.library.RowAdapter;

import java.util.List;

public class ArtistListFragment
        extends BaseMusicFragment
        implements FragmentManager.OnBackStackChangedListener {

	/**
	 * リスト更新
	 */
	private void updateList(List<Artist> items) {
		final ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if(listView == null) {
			return;
		}
		
		// An existing adapter keeps its rows and only has its section flag refreshed, so the
		// passed items are ignored in this branch. When there is no adapter yet and items is null,
		// nothing happens at all.
		RowAdapter adapter = (RowAdapter)listView.getAdapter();
		if(adapter != null) {
			adapter.setSectionEnabled(isExcludeMode());
			adapter.notifyDataSetChanged();
		}
		else if(items != null) {
			// Sections are built only once, here, and setSortable takes fromSelection only when
			// the adapter is created.
			adapter = new RowAdapter(items);
			adapter.buildSections();
			adapter.setSectionEnabled(isExcludeMode());
			adapter.setSortable(fromSelection);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The artist is read from whatever adapter the list holds at click time.
					final Artist item = (Artist)listView.getAdapter().getItem(position);
					if (isExcludeMode()) {
						// Flips the artist's current inclusion, so a second tap undoes the first.
						item.setIncludedForAll(getContext(), !item.isIncluded());
						((RowAdapter)listView.getAdapter()).notifyDataSetChanged();
					}
					else {
						final AlbumFragment innerFragment = AlbumFragment.newInstance(item);
						// Copies fromSelection down so the album level gets the same setting as
						// this list.
						innerFragment.fromSelection = ArtistListFragment.this.fromSelection;
						replaceFragment(R.id.layout_content, getListManager(), innerFragment);
					}
				}
			});
			
			// Restores the scroll position that onPause() stored in the arguments; this runs only
			// when a fresh adapter is installed.
			restoreListState(getArguments(), listView);
			((TextView)findViewByIdInRoot(R.id.text_no_date)).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * このクラスのインスタンスを作成して返す
	 * @return インスタンス
	 */
	public static ArtistListFragment newInstance() {
		final ArtistListFragment frag = new ArtistListFragment();
		final Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}
	
	private void updateTitle() {
		final TextView textView = (TextView)findViewByIdInRoot(R.id.textView_title);
		if(textView != null) {
			if(isExcludeMode()) {
				textView.setText(R.string.text_exclude_artist);
			}
			else {
				textView.setText(R.string.tab_title_artist);
			}
			
		}
		final View backImageArea = findViewByIdInRoot(R.id.layout_back_image_area);
		if(backImageArea != null) {
			backImageArea.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		final ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if(listView != null) {
			saveListState(getArguments(), listView);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_audio_artist, container, false);
	}

	@Override
	public void onBackStackChanged() {
		// バックスタックが空のときのみリストを更新
		if (getListManager().getBackStackEntryCount() == 0) {
			updateList(getArtistList());
		}
	}

	@Override
	protected void onModeChanged() {
		super.onModeChanged();
		updateTitle();
		updateList(null);
		
	}
	
	@Override
	public void onTabSelected() {
		super.onTabSelected();
		updateList(null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateTitle();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregisterListener in onStop().
		registerListener(this);
		// Builds the list on every start, and the registration above lets later back-stack changes
		// rebuild it.
		updateList(getArtistList());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unregisterListener(this);
	}
	
}
