/*
 * Lists saved playlists loaded through AudioDataManager and lets the user either open one or, in
 * edit mode, mark rows for deletion. checkedItems holds one flag per list position; it is
 * allocated when edit mode turns on and is read or written by the check-box listener, row taps and
 * the adapter's getView. Leaving edit mode with any row checked shows a confirm dialog tagged
 * REQUEST_ID_DELETE. The deletion itself runs in onShow for that request id, removing the rows
 * from the adapter and from storage, while onCancel and onDismiss set edit mode back on. The
 * options menu shows Delete in edit mode and Edit otherwise.
 */
package com.renvetro.btsport.fragment.run;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.library.HistoryRow;
import com.renvetro.btsport.model.library.LibraryRow;
import com.renvetro.btsport.model.library.RowAdapter;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class PlaylistHistoryFragment extends BaseRunFragment {

	/**
	 * Lets onShow, onCancel and onDismiss tell the delete confirmation apart from other dialogs.
	 */
	private static final int REQUEST_ID_DELETE = 16;

	/**
	 * Chooses the menu item, the check-box visibility and the row tap behaviour.
	 */
	private boolean editMode;
	/**
	 * Indexed by list position; null until edit mode is entered with an adapter present, and set
	 * back to null after a deletion.
	 */
	private boolean[] checkedItems;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the row position that getView sets before attaching this listener, so the
			// flag written matches the row.
			int index = (Integer)buttonView.getTag();
			checkedItems[index] = isChecked;

			// Passing null only re-notifies the existing adapter, so rows redraw their
			// backgrounds.
			refreshList(null);
		};
	};

	/**
	 * PlaylistHistoryAdapter
	 */
	private class PlaylistHistoryAdapter extends RowAdapter {

		public PlaylistHistoryAdapter(List<? extends LibraryRow> items) {
			super(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			if (v != null) {
				CheckBox checkBox = v.findViewById(R.id.checkbox);
				if (checkBox != null) {
					// This visibility follows the section flag, but the editMode branch below
					// overrides it.
					checkBox.setVisibility(isSectionEnabled() ? View.VISIBLE : View.GONE);

					// set listener.
					checkBox.setOnCheckedChangeListener(null);

					// In edit mode the listener is attached only after setChecked, so restoring a
					// recycled row's state never writes checkedItems or triggers a refresh.
					if (editMode) {
						checkBox.setVisibility(View.VISIBLE);

						// set index.
						checkBox.setTag(position);

						// set listener.
						checkBox.setOnCheckedChangeListener(null);

						// set check.
						checkBox.setChecked(checkedItems[position]);

						// set listener.
						checkBox.setOnCheckedChangeListener(PlaylistHistoryFragment.this.checkedChangeListener);
					} else {
						// Outside edit mode the box is hidden and unchecked, with no listener
						// attached.
						checkBox.setVisibility(View.GONE);

						// set listener.
						checkBox.setOnCheckedChangeListener(null);

						// remove check.
						checkBox.setChecked(false);
					}
				}

				View content = v.findViewById(R.id.layout_content);
				if (content != null) {
					// Only rows marked while in edit mode get the removal background.
					if (editMode && checkedItems[position]) {
						content.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_row_playlist_history_remove));
					} else {
						content.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_row_playlist_history));
					}
				}
			}

			return v;
		}
	}

	/**
	 * items is used only to create the first adapter; later calls pass null and just refresh. With
	 * no adapter and null items, nothing happens.
	 */
	private void refreshList(List<HistoryRow> items) {
		ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
		if (listView == null) {
			return;
		}

		PlaylistHistoryAdapter adapter = (PlaylistHistoryAdapter) listView.getAdapter();

		if (adapter != null) {
			// The section flag mirrors editMode so getView can show or hide the check boxes.
			adapter.setSectionEnabled(editMode);
			adapter.notifyDataSetChanged();
		} else if (items != null) {
			adapter = new PlaylistHistoryAdapter(items);
			adapter.setSectionEnabled(editMode);
			listView.setAdapter(adapter);

			// The click listener is set once, together with the adapter.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HistoryRow row = (HistoryRow) listView.getAdapter().getItem(position);

					if (editMode) {
						// A row tap in edit mode toggles the same flag the check box writes.
						checkedItems[position] = !checkedItems[position];

						refreshList(null);
					} else {
						// open playlist.
						MainService service = getMainService();
						if (service != null) {
							// open playlist details.
							ExerciseSession session = service.getMediaManager().loadPlaylistDetails(getContext(), row.getSession());
							session.bpmMax = AppSettings.getLimitBpm();
							session.bpmMin = AppPreferences.getSmallLimit();
							notifyPlaylistDetail(session);
						}

					}
				}
			});
		}
	}

	public static PlaylistHistoryFragment newInstance() {
		PlaylistHistoryFragment fragment = new PlaylistHistoryFragment();

		// set arguments.
		Bundle args = new Bundle();
		// The arguments bundle is left empty.
		fragment.setArguments(args);

		return fragment;
	}

	private void showDeleteConfirm() {
		BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
		// The request id is how the dialog callbacks below recognize this confirmation.
		fragment.setRequestId(REQUEST_ID_DELETE);
		fragment.setTitle(getString(R.string.text_confirm));
		fragment.setMessage(getString(R.string.text_delete_playlist_history));
		fragment.setPositiveTitle(getString(R.string.text_delete_playlist_history_positive));
		fragment.setNegativeTitle(getString(R.string.text_delete_playlist_history_negative));
		showDialog(fragment);
	}

	private void setEditMode(boolean edit) {
		// Does nothing when the mode is unchanged.
		if (editMode != edit) {
			ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
			if (!edit) {
				boolean anyChecked = false;
				// editMode is cleared before the scan; when rows are checked, the early return
				// skips the menu update and leaves the rest to the dialog callbacks.
				this.editMode = false;

				// The scan stops at the first checked flag it finds.
				for (int i = checkedItems.length - 1; i >= 0; i--) {
					if (checkedItems[i]) {
						anyChecked = true;
						break;
					}
				}

				if (anyChecked) {
					showDeleteConfirm();
					return;
				}
			} else {
				this.editMode = true;
				if (listView != null) {
					if (listView.getAdapter() != null) {
						// Makes a fresh all-false array sized to the adapter; without an adapter,
						// checkedItems keeps its previous value.
						checkedItems = new boolean[((PlaylistHistoryAdapter) listView.getAdapter()).size()];
					}
				}
			}

			invalidateActivityMenu();
			refreshList(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_playlist_history, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.clear();

		// Edit mode shows Delete, otherwise Edit.
		int menuId = (editMode ? R.id.menu_item_delete : R.id.menu_item_edit);
		int strId = (editMode ? R.string.text_delete : R.string.text_edit);
		addMenuItem(menu, menuId, getString(strId));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean active = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		case R.id.menu_item_edit:
			// Falls through on purpose: Edit calls setEditMode(true), while Delete calls it with
			// false, which leaves edit mode and may raise the confirmation.
			active = true;
		case R.id.menu_item_delete:
			setEditMode(active);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onShow(BaseDialogFragment dialog) {
		super.onShow(dialog);

		if (dialog.getRequestId() == REQUEST_ID_DELETE) {
			if (checkedItems != null) {
				ListView listView = (ListView) findViewByIdInRoot(R.id.listView);
				if (listView != null) {
					if (listView.getAdapter() != null) {
						List<HistoryRow> items = new ArrayList<HistoryRow>();
						PlaylistHistoryAdapter adapter = (PlaylistHistoryAdapter) listView.getAdapter();

						// The loop walks backwards so that removals do not shift indices still to
						// be visited. For example, with flags [true, false, true] it removes index
						// 2 and then 0; removing 0 first would move the old row 2 to position 1.
						for (int i = checkedItems.length - 1; i >= 0; i--) {
							if (checkedItems[i]) {
								items.add((HistoryRow) adapter.getItem(i));
								adapter.removeItem(i);
							}
						}

						// Deletes the collected rows from storage in descending position order.
						AudioDataManager.deletePlaylists(getContext(), items);
					}

				}

				// Cleared so the next edit mode allocates a new array.
				checkedItems = null;
			}

			// The menu and list are redrawn; editMode stays as setEditMode left it.
			invalidateActivityMenu();
			refreshList(null);
		}
	}

	@Override
	public void onCancel(BaseDialogFragment dialog) {
		super.onCancel(dialog);

		if (dialog.getRequestId() == REQUEST_ID_DELETE) {
			// Sets edit mode back on without touching checkedItems, and the menu switches back to
			// Delete.
			editMode = true;

			invalidateActivityMenu();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHomeButtonEnabled(true);
		setActionBarTitle(getString(R.string.actionbar_title_history_playlist));

		// Because this is the first call with a non-null list, it creates the adapter.
		List<HistoryRow> items = AudioDataManager.getPlaylists(getContext());

		refreshList(items);
	}

	@Override
	public void onDismiss(BaseDialogFragment dialog) {
		super.onDismiss(dialog);

		if (dialog.getRequestId() == REQUEST_ID_DELETE) {
			// Has the same effect as onCancel for the delete confirmation.
			editMode = true;

			invalidateActivityMenu();
		}
	}
}
