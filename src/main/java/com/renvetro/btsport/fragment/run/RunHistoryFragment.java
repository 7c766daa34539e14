/*
 * Shows the run history rows for one session and lets the user mark rows and delete them.
 * onActivityCreated loads the rows once from AudioDataManager by the session id and passes them to
 * refreshList, which builds the RunHistoryAdapter; every later call passes null and only redraws.
 * The options menu switches between an edit item and a delete item: edit calls
 * setSelectionMode(true), which sizes checkedStates to the adapter, and delete calls
 * setSelectionMode(false), which removes the checked rows from the adapter and from storage.
 * checkedStates is indexed by list position and shared by the checkbox listener, the row click
 * listener and getView.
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
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.library.LibraryRow;
import com.renvetro.btsport.model.library.RowAdapter;
import com.renvetro.btsport.model.library.RunHistoryRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * RUN履歴<br>
 * <br>
 *
 */
public class RunHistoryFragment extends BaseRunFragment {

    /**
     * 選択状態か？
     */
    private boolean selectionMode;

    /**
     * 選択状態
     */
    private boolean[] checkedStates;

    /**
     * チェック
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        // One listener instance serves every row's checkbox, so it reads the row from the view tag
        // instead of holding a position of its own.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The tag is the position that getView sets just before attaching this listener.
            int position = (int) buttonView.getTag();
            checkedStates[position] = isChecked;

            // Passing null keeps the existing adapter, so this only redraws the rows and their
            // highlight.
            refreshList(null);
        }
    };

    /**
     * 以下、ライフサイクル<br>
     * ----------------------------------------------
     */

    /**
     * onCreateView
     *
     * @param inflater
     *            LayoutInflater
     * @param container
     *            ViewGroup
     * @param savedInstanceState
     *            Bundle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_run_history, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Cleared first so exactly one action item shows: delete while selecting, edit otherwise.
        menu.clear();

        int itemId;
        int actionTextResId;

        if (selectionMode) {

            itemId = R.id.menu_item_delete;
            actionTextResId = R.string.text_delete;
        } else {

            itemId = R.id.menu_item_edit;
            actionTextResId = R.string.text_edit;
        }

        addMenuItem(menu, itemId, getString(actionTextResId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            goBack();

        } else if (id == R.id.menu_item_edit) {

            setSelectionMode(true);
        } else if (id == R.id.menu_item_delete) {

            // The deletion itself happens inside setSelectionMode(false), which runs only when the
            // mode actually changes.
            setSelectionMode(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHomeButtonEnabled(true);
        setActionBarTitle(getString(R.string.actionbar_title_history_run));

        // This is the only call that passes rows, so the adapter is built from this load and is
        // not reloaded later.
        refreshList(AudioDataManager.getPlaylistTracks(getContext(), runContents.sessionId));
    }

    /**
     * 以下、Privateメソッド<br>
     * ----------------------------------------------
     */

    /**
     * リスト更新
     *
     */
    private void refreshList(List<RunHistoryRow> rows) {

        // Returns without doing anything while the root view holds no list.
        ListView list = (ListView) findViewByIdInRoot(R.id.listView);
        if (null == list) {
            return;
        }
        RunHistoryAdapter adapter = (RunHistoryAdapter) list.getAdapter();

        // With an adapter already set, the rows argument is ignored and only the selection flag
        // and views are refreshed.
        if (null != adapter) {

            // アダプターが存在する場合

            adapter.setSectionEnabled(selectionMode);
            adapter.notifyDataSetChanged();

        } else if (null != rows) {

            adapter = new RunHistoryAdapter(rows);
            adapter.setSectionEnabled(selectionMode);

            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Outside selection mode a tap does nothing here; inside it, a tap flips the
                    // same flag the checkbox writes, e.g. two taps on row 2 set checkedStates[2]
                    // to true and then back to false.
                    if (selectionMode) {

                        checkedStates[position] = !checkedStates[position];

                        refreshList(null);
                    }
                }
            });
        }
    }

    /**
     * 選択状態を設定
     *
     * @param enable true:選択状態へ
     */
    private void setSelectionMode(boolean enable) {

        // A call with the current mode is ignored, so the menu and list are only refreshed on a
        // real change.
        if (selectionMode != enable) {

            ListView list = (ListView) findViewByIdInRoot(R.id.listView);

            if (!enable) {

                // 選択状態の解除

                selectionMode = false;

                boolean deleteEnabled = false;
                // This scan stops at the first checked flag; it only decides whether anything is
                // to be deleted.
                for (int i = checkedStates.length - 1; 0 <= i; i--) {

                    if (checkedStates[i]) {

                        deleteEnabled = true;

                        break;
                    }
                }

                if (deleteEnabled) {

                    // 削除する

                    if (null != list && null != list.getAdapter()) {

                        List<RunHistoryRow> deleteRows = new ArrayList<RunHistoryRow>();

                        RunHistoryAdapter adapter = (RunHistoryAdapter) list.getAdapter();
                        // Runs from the last index down, so removeItem(i) only shifts rows already
                        // handled; with rows 1 and 3 checked, removing 3 first leaves row 1 still
                        // at index 1.
                        for (int i = checkedStates.length - 1; 0 <= i; i--) {

                            if (checkedStates[i]) {
                                // 選択されている

                                RunHistoryRow row = (RunHistoryRow) adapter.getItem(i);

                                // Rows are collected before removal so the storage delete below
                                // gets the same objects the adapter held.
                                deleteRows.add(row);
                                adapter.removeItem(i);
                            }
                        }

                        // データを削除
                        AudioDataManager.deletePlaylistTracks(getContext(), deleteRows);
                    }

                    // Cleared after a delete; the next switch to selection mode allocates a fresh
                    // array.
                    checkedStates = null;
                }
            } else {
                // 選択状態へ

                selectionMode = true;

                if (null != list && null != list.getAdapter()) {

                    // One flag per adapter row, all false at the start.
                    checkedStates = new boolean[((RunHistoryAdapter) list.getAdapter()).size()];
                }
            }

            // Rebuilding the menu lets onCreateOptionsMenu swap edit and delete; the refresh then
            // shows or hides the checkboxes.
            invalidateActivityMenu();

            refreshList(null);
        }
    }

    /**
     * インスタンス生成
     *
     * @param runContents 走行内容
     *
     * @return フラグメント
     */
    public static RunHistoryFragment newInstance(ExerciseSession runContents) {

        RunHistoryFragment fragment = new RunHistoryFragment();

        Bundle args = new Bundle();
        // The session is stored under this key string so the fragment can be rebuilt from its
        // arguments.
        args.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", runContents);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 以下、内部クラス<br>
     * ----------------------------------------------
     */

    /**
     * 履歴用アダプター<br>
     * <br>
     *
     */
    private class RunHistoryAdapter extends RowAdapter {

        /**
         * コンストラクタ
         *
         * @param dataList
         *            データ
         */
        public RunHistoryAdapter(List<? extends LibraryRow> dataList) {

            super(dataList);
        }

        /**
         * Decorates the row from RowAdapter: the checkbox is shown and bound only in selection
         * mode, and checked rows get a highlighted content background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            if (null != view) {

                CheckBox checkbox = view.findViewById(R.id.checkbox);
                if (null != checkbox) {

                    checkbox.setVisibility(isSectionEnabled() ? View.VISIBLE : View.GONE);
                    // The listener is detached before any setChecked, so a recycled view can't
                    // write its old position into checkedStates or trigger a refresh.
                    checkbox.setOnCheckedChangeListener(null);

                    if (selectionMode) {

                        // 選択状態

                        checkbox.setVisibility(View.VISIBLE);

                        // The listener is attached only after setChecked, so restoring the stored
                        // state does not echo back through refreshList.
                        checkbox.setTag(position);
                        checkbox.setOnCheckedChangeListener(null);
                        checkbox.setChecked(checkedStates[position]);
                        checkbox.setOnCheckedChangeListener(checkedChangeListener);

                    } else {

                        // 非選択状態

                        checkbox.setVisibility(View.GONE);
                        checkbox.setOnCheckedChangeListener(null);
                        // Unchecked on leaving selection mode so recycled views start clear next
                        // time.
                        checkbox.setChecked(false);
                    }
                }

                View contentView = view.findViewById(R.id.layout_content);
                if (null != contentView) {

                    int bgColor;

                    // Only rows checked in selection mode are highlighted; every other row is
                    // reset to white, which also clears recycled views.
                    if (selectionMode && checkedStates[position]) {

                        bgColor = ContextCompat.getColor(getContext(), R.color.gray_blue_300);
                    } else {

                        bgColor = ContextCompat.getColor(getContext(), R.color.white);
                    }

                    contentView.setBackgroundColor(bgColor);
                }
            }

            return view;
        }
    }

}
