/*
 * Shows the stored race checkpoint notices as a list and lets the user add, edit and delete them.
 * Items are loaded through AudioDataManager into the in-memory items list, and every change is
 * written back through the same manager. Tapping a distance, time or minutes-before cell opens a
 * dialog whose request id and item index come back through onShow. An extra add row sits at the
 * end of the list outside edit mode, and edit mode collects checked rows in checkedItems and
 * deletes them when it ends. If the distance unit has changed since the notices were saved, any
 * edit first asks the user to clear them all.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.dialog.NumberPickerDialogFragment;
import com.renvetro.btsport.dialog.TimeInputDialogFragment;
import com.renvetro.btsport.data.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RaceNotificationSettingsFragment extends ListenerFragment {


    //==============================================================================================
    // Static Variables
    //==============================================================================================
    /** バンドルキー */
    private static final String BUNDLE_KEY_RACE_NOTIFICATION_ITEM_INDEX =
            "RaceNotificationSettingsFragment.BUNDLE_KEY_RACE_NOTIFICATION_ITEM_INDEX";
    /**
     * Key under which onSaveInstanceState stores the whole items list, so that onActivityCreated
     * can restore it after the fragment is recreated.
     */
    private static final String BUNDLE_KEY_RACE_NOTIFICATION_ITEMS =
            "RaceNotificationSettingsFragment.BUNDLE_KEY_RACE_NOTIFICATION_ITEMS";

    /** リクエストID */
    private static int REQUEST_CONFIRM_CLEAR = -1;
    /**
     * The negative ids are filtered out early in onShow, and only REQUEST_CONFIRM_CLEAR acts
     * there. The limit alert therefore has no effect when it is dismissed.
     */
    private static int REQUEST_ERROR_LIMIT = -2;
    /**
     * The positive ids tell onShow which field of the item at the stored index to update.
     */
    private static int REQUEST_DISTANCE = 1;
    private static int REQUEST_TIME = 2;
    private static int REQUEST_BEFORE = 3;

    //==============================================================================================
    // Instance Variables
    //==============================================================================================
    // 通知データのリスト
    private ArrayList<CheckpointNotice> items;

    // リスト表示用アダプタ
    private RaceNotificationAdapter adapter;

    /** 編集モードフラグ */
    private boolean editMode;

    /** 選択中アイテム */
    private boolean[] checkedItems;

    // 距離単位が変更されたため通知設定のクリアが必要かどうかを保持
    private boolean clearNeeded;


    //==============================================================================================
    // Methods
    //==============================================================================================
    /**
     * DBから通知ポイントをロード.
     */
    private ArrayList<CheckpointNotice> loadItems() {
        // The rows are copied into an ArrayList because onSaveInstanceState stores the list with
        // putSerializable.
        List<CheckpointNotice> rows = AudioDataManager.getCheckpoints(getContext());
        return new ArrayList<>(rows);
    }

    /**
     * 通知ポイントを新規作成して保存.
     */
    private CheckpointNotice createItem() {
        CheckpointNotice item = new CheckpointNotice();
        // Inserts a default notice and returns the object from insertCheckpoint. The caller adds
        // that returned object to items, not the local one.
        return AudioDataManager.insertCheckpoint(getContext(), item);
    }

    /**
     * DBに保存.
     */
    private void saveItem(CheckpointNotice item) {
        AudioDataManager.updateCheckpoint(getContext(), item);
    }

    /**
     * 通知ポイントをDBから削除.
     */
    private void deleteItems(List<CheckpointNotice> items) {
        AudioDataManager.deleteCheckpoints(getContext(), items);
    }

    /**
     * DBのすべての通知ポイントを削除.
     */
    private void deleteAllItems() {
        // ロードして同じリストを削除
        List<CheckpointNotice> rows = loadItems();
        // Deletes the rows read back from storage rather than the in-memory items, so whatever
        // storage holds at this moment is removed.
        AudioDataManager.deleteCheckpoints(getContext(), rows);
    }

    /**
     * 通知ポイントの編集が可能か確認する.
     * <p>必要に応じて通知設定のクリアのダイアログを表示する.</p>
     *
     * @return 編集可能な場合はtrue
     */
    private boolean canEditNotifications() {
        // clearNeeded is set only in onActivityCreated (when items exist) and is reset by
        // clearNotifications or by deleting every item.
        if (!clearNeeded) {
            // クリア不要な場合はレース用の距離単位を現在の単位で更新しておく
            int currentUnit = AppSettings.getDistanceUnit();
            // Records the current unit as the race unit, so a later comparison in
            // onActivityCreated finds them equal while the unit stays unchanged.
            AppSettings.setDistanceUnitForRace(currentUnit, getContext());
            return true;
        }

        // 通知クリア確認ダイアログ
        BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        fragment.setRequestId(REQUEST_CONFIRM_CLEAR);
        fragment.setTitle(getString(R.string.text_confirm));
        fragment.setMessage(getString(R.string.text_race_notice_clear));
        fragment.setPositiveTitle(getString(R.string.text_race_notice_clear_positive));
        fragment.setNegativeTitle(getString(R.string.text_race_notice_clear_negative));
        showDialog(fragment);

        // Returning false makes the caller abandon the tap. After the user confirms, onShow runs
        // clearNotifications and the list is empty, so the user taps again on the add row.
        return false;
    }

    /**
     * すべての通知ポイントをクリア.
     */
    private void clearNotifications() {
        // Reset first so that the next canEditNotifications call goes straight through and records
        // the unit instead of showing the dialog again.
        clearNeeded = false;

        // レース用の距離単位を現在の単位で更新
        int currentUnit = AppSettings.getDistanceUnit();
        AppSettings.setDistanceUnitForRace(currentUnit, getContext());

        // DBとリストをクリア
        deleteAllItems();
        items.clear();
        // Clearing the list in memory as well keeps the adapter, which reads items directly, in
        // step with storage.
        adapter.notifyDataSetChanged();
    }

    /**
     * 編集モードの設定.
     */
    private void setEditMode(boolean enable) {
        // Repeating the current mode does nothing, which also keeps checkedItems from being
        // reallocated or read while null.
        if (editMode != enable) {
            if (enable) {
                // 編集モード
                if (items.size() == 0) {
                    // アイテム数がゼロなら編集できない
                    return;
                }

                // A fresh all-false array, one flag per item by index. It exists only during edit
                // mode, and the adapter and listeners index into it.
                checkedItems = new boolean[items.size()];
            } else {
                // 通常モード
                List<CheckpointNotice> deletedItems = new ArrayList<>();
                // Walks from the end so removing an item does not shift the indexes still to be
                // checked. For example, flags [true,false,true] remove index 2 and then index 0,
                // leaving the old item 1.
                for (int i = checkedItems.length - 1; i >= 0; i--) {
                    if (checkedItems[i]) {
                        deletedItems.add(items.get(i));
                        items.remove(i);
                    }
                }

                checkedItems = null;

                // deletedItems is built in reverse list order. It is sent to storage only after
                // the in-memory list has been trimmed.
                deleteItems(deletedItems);

                // With no items left there is nothing in the old unit to clear, so edits are
                // allowed again without the confirm dialog.
                if (items.isEmpty()) {
                    // すべて削除された場合
                    clearNeeded = false;
                }
            }

            // editMode is set before the menu refresh because onCreateOptionsMenu chooses between
            // the edit and delete items from it.
            editMode = enable;
            invalidateActivityMenu();
            adapter.notifyDataSetChanged();
        }
    }

    //==============================================================================================
    // Inner/Nested Classes ( member classes, local classes, anonymous classes )
    //==============================================================================================
    // リスト表示用アダプタ
    private class RaceNotificationAdapter extends BaseAdapter {

        /**
         * Adapter over the fragment's items, editMode and checkedItems fields. Callers must call
         * notifyDataSetChanged after changing any of them.
         */
        @Override
        public int getCount() {
            if (editMode) {
                return items.size();
            }
            // Outside edit mode one extra position, equal to items.size(), is the add row. In edit
            // mode that row is dropped, so no items can be added while selecting.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up by position in items, so the position itself serves as both item
            // and id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the add row and type 1 an item row, so a recycled rowView passed to
            // getView always has the layout of its own kind. In edit mode no position equals
            // items.size(), so every row is type 1.
            return position == items.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            if (position == items.size()) {
                // 追加行
                if (rowView == null) {
                    // Inflated only when no recycled view is offered. A reused view already has
                    // this layout because of getItemViewType.
                    rowView = View.inflate(getContext(), R.layout.view_row_race_notification_add, null);
                }

                // 追加ビューの描画
                View contentLayout = rowView.findViewById(R.id.layout_content);
                contentLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_row_notice_add));

                return rowView;
            } else {
                // 通常行
                if (rowView == null) {
                    rowView = View.inflate(getContext(), R.layout.view_row_race_notification, null);
                }

                final CheckpointNotice item = items.get(position);

                // The same listener serves all three cells, and the tag set on each cell tells it
                // which item was tapped.
                final View.OnClickListener listener = onRowClickListener;

                // チェックボックス
                CheckBox checkBox = rowView.findViewById(R.id.checkbox);
                if (editMode) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The position tag lets onCheckedChangeListener find which entry of
                    // checkedItems to update.
                    checkBox.setTag(Integer.valueOf(position));
                    // The listener is detached before setChecked so that restoring the state of a
                    // recycled view does not fire onCheckedChanged and overwrite checkedItems with
                    // a stale tag.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(checkedItems[position]);
                    checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
                } else {
                    checkBox.setVisibility(View.GONE);
                    // Detached here as well, so the reset to unchecked on a reused view cannot
                    // write into checkedItems, which is null outside edit mode.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(false);
                }

                // テキスト
                int textColor = ContextCompat.getColor(getContext(),
                        item.isNoticeDue() ? R.color.gray_500 : R.color.gray_dark_700);

                TextView distanceTextView = rowView.findViewById(R.id.distanceTextView);
                // Formats the checkpoint distance using the arguments 1 and true of
                // formatDistance.
                distanceTextView.setText(item.getCheckpoint().formatDistance(1, true));
                distanceTextView.setTextColor(textColor);

                TextView timeTextView = rowView.findViewById(R.id.timeTextView);
                timeTextView.setText(TimeFormatter.formatHoursMinutes(item.getCheckpointTime()));
                timeTextView.setTextColor(textColor);

                TextView beforeTextView = rowView.findViewById(R.id.beforeTextView);
                // The notice time is held in milliseconds and shown in whole minutes. For example,
                // 300000 ms gives 5, and any remainder of a minute is dropped.
                beforeTextView.setText(getString(R.string.text_notification_before, new Object[] {
                        Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(item.getNoticeTime())),
                }));
                beforeTextView.setTextColor(textColor);

                // Each tappable cell gets the row position as its tag, and onRowClickListener
                // picks the dialog from the cell's view id.
                View distanceLayout = rowView.findViewById(R.id.distanceLayout);
                distanceLayout.setOnClickListener(listener);
                distanceLayout.setTag(Integer.valueOf(position));

                View timeLayout = rowView.findViewById(R.id.timeLayout);
                timeLayout.setOnClickListener(listener);
                timeLayout.setTag(Integer.valueOf(position));

                View beforeLayout = rowView.findViewById(R.id.beforeLayout);
                beforeLayout.setOnClickListener(listener);
                beforeLayout.setTag(Integer.valueOf(position));

                // 選択中アイテムの背景色を変更
                View contentLayout = rowView.findViewById(R.id.layout_content);

                // Checked rows in edit mode get the highlight color, and every other row is reset
                // to white, which clears a highlight left on a recycled view.
                int bgColor = ContextCompat.getColor(getContext(),
                               editMode && checkedItems[position] ? R.color.gray_blue_300 : R.color.white);
                contentLayout.setBackgroundColor(bgColor);

                return rowView;
            }
        }
    }


    /** 行のタップ時のリスナ */
    private View.OnClickListener onRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the row index from the tag that getView set on the tapped cell.
            int position = ((Integer)v.getTag()).intValue();
            if (editMode) {
                // 選択状態を切り替え
                checkedItems[position] = !checkedItems[position];
                // Refreshes the list so the background color and the checkbox follow the toggled
                // flag.
                adapter.notifyDataSetChanged();
                return;
            }

            // 以下は表示モードの場合
            if (!canEditNotifications()) {
                // The tap is dropped while the clear-confirmation dialog is shown.
                return;
            }

            final CheckpointNotice item = items.get(position);

            BaseDialogFragment baseFragment = null;
            NumberPickerDialogFragment npFragment;
            TimeInputDialogFragment tpFragment;

            // 距離設定
            if (v.getId() == R.id.distanceLayout) {
                npFragment = DialogFragmentManager.createFragment(NumberPickerDialogFragment.class,
                        RaceNotificationSettingsFragment.this);
                baseFragment = npFragment;

                npFragment.setRequestId(REQUEST_DISTANCE);

                npFragment.setTitle(getString(R.string.text_checkpoint_distance_settings));

                npFragment.setMinValue(0);
                // Distances are picked as whole numbers from 0 to 100. The cast on the next lines
                // drops any fraction, so a distance of 12.7 opens the picker at 12.
                npFragment.setMaxValue(100);

                npFragment.setBorder(0);
                npFragment.setValue((int)item.getCheckpoint().getDistance());

                // 時刻
            } else if (v.getId() == R.id.timeLayout) {
                tpFragment = DialogFragmentManager.createFragment(TimeInputDialogFragment.class,
                        RaceNotificationSettingsFragment.this);
                baseFragment = tpFragment;

                tpFragment.setRequestId(REQUEST_TIME);

                tpFragment.setTitle(getString(R.string.text_checkpoint_time_settings));
                tpFragment.setTime(item.getCheckpointTime());

                // Passes 0 and 0 as the earliest time the dialog accepts.
                tpFragment.setMinTime(0, 0);

                // 何分前
            } else if (v.getId() == R.id.beforeLayout) {
                npFragment = DialogFragmentManager.createFragment(NumberPickerDialogFragment.class,
                        RaceNotificationSettingsFragment.this);
                baseFragment = npFragment;

                npFragment.setRequestId(REQUEST_BEFORE);

                npFragment.setTitle(getString(R.string.text_checkpoint_notice_settings));

                npFragment.setMinValue(0);
                // The minutes-before value ranges from 0 to 60, starting from the stored
                // milliseconds converted to whole minutes.
                npFragment.setMaxValue(60);

                int value = (int)TimeUnit.MILLISECONDS.toMinutes(item.getNoticeTime());
                npFragment.setValue(value);
            }

            baseFragment.setPositiveTitle(getString(R.string.text_checkpoint_settings_positive));
            baseFragment.setNegativeTitle(getString(R.string.text_checkpoint_settings_negative));

            Bundle args = baseFragment.getArguments();
            // The item index travels in the dialog's arguments, so onShow can find the item to
            // update without any field on this fragment.
            args.putInt(BUNDLE_KEY_RACE_NOTIFICATION_ITEM_INDEX, position);
            showDialog(baseFragment);
        }
    };

    /** チェックボックスのスイッチの変更リスナ */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = ((Integer)buttonView.getTag()).intValue();
            checkedItems[position] = isChecked;
            adapter.notifyDataSetChanged();
        }
    };

    //==============================================================================================
    // Static/Factory Methods
    //==============================================================================================
    /**
     * インスタンスを生成.
     *
     * @return インスタンス
     */
    public static RaceNotificationSettingsFragment newInstance() {
        return new RaceNotificationSettingsFragment();
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_race_notification_settings, container, false);
    }

    /**
     * メニューの作成リクエスト.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so that exactly one item is shown, either delete or edit
        // depending on the mode.
        menu.clear();

        int menuItemId;
        int titleRes;

        if (editMode) {
            menuItemId = R.id.menu_item_delete;
            titleRes = R.string.text_delete;
        } else {
            menuItemId = R.id.menu_item_edit;
            titleRes = R.string.text_edit;
        }

        addMenuItem(menu, menuItemId, getString(titleRes));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each branch acts, and the super result is returned in every case, including unknown ids.
        if (id == android.R.id.home) {
            goBack();
        } else if (id == R.id.menu_item_edit) {
            // 編集モードに変更
            setEditMode(true);
        } else if (id == R.id.menu_item_delete) {
            // 通常モードに変更
            setEditMode(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShow(BaseDialogFragment fragment) {
        int requestId = fragment.getRequestId();

        // Negative ids belong to the alert dialogs and carry no item index, so they must return
        // before the index lookup below.
        if (requestId < 0) {
            // エラー表示は除外
            if (requestId == REQUEST_CONFIRM_CLEAR) {
                clearNotifications();
            }

            return;
        }

        Bundle args = fragment.getArguments();
        // This index was stored when the dialog opened. Both additions and edit-mode changes are
        // blocked while a value dialog is open from normal mode, so it still points at the same
        // item.
        int index = args.getInt(BUNDLE_KEY_RACE_NOTIFICATION_ITEM_INDEX);
        CheckpointNotice item = items.get(index);

        if (requestId == REQUEST_DISTANCE) {
            // 距離選択
            NumberPickerDialogFragment npFragment = (NumberPickerDialogFragment)fragment;
            // Writes the picked whole number back as the distance.
            item.getCheckpoint().setDistance(npFragment.getValue());
        } else if (requestId == REQUEST_TIME) {
            // 時刻選択
            TimeInputDialogFragment tpFragment = (TimeInputDialogFragment)fragment;
            item.setCheckpointTime(tpFragment.getTime());
        } else if (requestId == REQUEST_BEFORE) {
            // 数字選択
            NumberPickerDialogFragment npFragment = (NumberPickerDialogFragment)fragment;
            // The picker works in minutes while the item stores milliseconds. For example, 10
            // minutes is stored as 600000.
            item.setNoticeTime(TimeUnit.MINUTES.toMillis(npFragment.getValue()));
        }

        // Each field change is written through to storage at once, then the row is redrawn.
        saveItem(item);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitleRes(R.string.text_actionbar_title_race_notice);
        setHomeButtonEnabled(true);

        // After recreation the in-memory list is restored from the bundle written in
        // onSaveInstanceState, instead of being reloaded from storage.
        if (savedInstanceState != null) {
            // Restores the list saved in onSaveInstanceState. The edit mode and the checked flags
            // are not part of the bundle.
            items = (ArrayList<CheckpointNotice>)savedInstanceState.getSerializable(
                    BUNDLE_KEY_RACE_NOTIFICATION_ITEMS);
        } else {
            items = loadItems();
        }

        // Viewの参照を取得
        final ListView listView = (ListView)findViewByIdInRoot(R.id.raceNotificationListView);

        // Listviewのアダプタを生成
        adapter = new RaceNotificationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the add row reacts here. Cell taps on item rows go through
                // onRowClickListener instead.
                if (position == items.size()) {
                    // 最後の行、つまり追加ボタンの場合
                    if (!canEditNotifications()) {
                        return;
                    }

                    final int limit = 10;

                    // Additions stop at 10 items, and the alert uses a negative request id so
                    // onShow ignores its dismissal.
                    if (items.size() == limit) {
                        // 10以上は作成しない
                        BaseDialogFragment alertFragment =
                                DialogFragmentManager.createFragment(BaseDialogFragment.class,
                                        RaceNotificationSettingsFragment.this);
                        alertFragment.setRequestId(REQUEST_ERROR_LIMIT);
                        alertFragment.setTitle(getString(R.string.text_error));
                        alertFragment.setMessage(getString(R.string.text_race_notice_limit));
                        alertFragment.setPositiveTitle(getString(R.string.text_ok));

                        showDialog(alertFragment);

                        return;
                    }

                    CheckpointNotice item = createItem();
                    items.add(item);

                    adapter.notifyDataSetChanged();

                    // After the add, the add row has moved to index items.size(), so this scrolls
                    // it and the new item into view.
                    listView.smoothScrollToPosition(items.size());
                }
            }
        });

        // 通知のクリアが必要かどうかを初期化
        if (items.size() > 0) {
            // 保存した時点の単位と現在の単位が違う場合は通知のクリアが必要となる
            int currentUnit = AppSettings.getDistanceUnit();
            // Compares the unit saved with the notices against the current unit. When the list is
            // empty, clearNeeded keeps its previous value, false by default.
            int distanceUnitForRace = AppSettings.getDistanceUnitForRace();
            if (distanceUnitForRace == currentUnit) {
                // 単位が一致している場合はクリア不要
                clearNeeded = false;
            } else {
                clearNeeded = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the full in-memory list, including edits already written to storage, for
        // restoration in onActivityCreated.
        outState.putSerializable(BUNDLE_KEY_RACE_NOTIFICATION_ITEMS, items);
    }

}
