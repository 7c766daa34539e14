/*
 * Main run menu screen whose history and create buttons forward to the hosting activity through
 * RunMenuCallback, but only when storage and location permissions are both granted. On each resume
 * it registers a receiver for the update-complete action, runs a one-shot permission check and
 * asks the main service to schedule a cache clear; on pause it unregisters that receiver. The
 * permission check may show progress while BPM analysis is pending; when the update-complete
 * broadcast arrives, dismissProgress offers the BPM analysis dialog if tracks exist, and onShow
 * for that dialog opens the settings screen. Menu items guarded by DEBUG open a log picker and a
 * pace picker that feed EmulatedLocationSource and RunManager.
 */
package com.renvetro.btsport.fragment.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.activity.SettingsActivity;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.dialog.NumberPickerDialogFragment;
import com.renvetro.btsport.model.location.emulation.EmulatedLocationSource;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.RunManager;
import com.renvetro.btsport.service.MainService;

import java.util.ArrayList;

/**
 * RUNメニュー
 *
 */
public class RunMenuFragment extends ListenerFragment implements View.OnClickListener {

    /**
     * DEBUGFLAG<br>
     * ビルドタイプがdebugまたはstagingの場合に有効
     */
    private static final boolean DEBUG = "release".equals("debug") || "release".equals("staging");

    /**
     * ブロードキャスト
     */
    private DataUpdateReceiver receiver;

    public static RunMenuFragment newInstance() {
        RunMenuFragment fragment = new RunMenuFragment();

        // ListenerFragment reads the arguments without a null check, so an empty bundle is set.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 履歴を開く
     */
    private void openHistory() {

        // Does nothing when there is no host activity or it does not implement RunMenuCallback.
        BaseActivity act = getBaseActivity();
        if (null != act && act instanceof RunMenuCallback) {
            ((RunMenuCallback) act).showHistory();
        }
    }

    /**
     * 作成画面を開く
     */
    private void openCreate() {

        BaseActivity act = getBaseActivity();
        if (null != act && act instanceof RunMenuCallback) {
            ((RunMenuCallback) act).showCreate();
        }
    }

    /**
     * パーミッションチェック<br>
     * 必要に応じてダイアログを表示する
     */
    private void checkPermissions() {

        // The flag is cleared before any work so the check runs once; only the permission result
        // callback below sets it back to true, so after a request the check runs again on a later
        // resume.
        if (AppPreferences.isNeedPermissionCheck(getContext())) {

            // パーミッションチェックを既に行っている場合は、処理しない
            AppPreferences.setNeedPermissionCheck(getContext(), false);

            PermissionHelper permissionHelper = PermissionHelper.getInstance();

            // Three cases: BPM pending with storage shows progress, BPM pending without storage
            // requests permission, and no BPM pending without storage offers the settings screen.
            if (AppPreferences.isNeedBpmAnalyze(getContext())) {

                // BPM解析を行う場合

                if (permissionHelper.hasStoragePermissions(getContext())) {

                    // 権限があるので、進捗を表示する

                    showProgress();
                } else {

                    // The listener is set before requestPermissions so PermissionHelper can hand
                    // it the result forwarded from onRequestPermissionsResult; it removes itself
                    // after one result.
                    permissionHelper.setListener(new PermissionHelper.PermissionCallback() {

                        @Override
                        public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                            // Clearing the BPM flag on denial sends the next check into the
                            // else-if branch instead of requesting again.
                            if (!PermissionHelper.getInstance().hasStoragePermissions(getContext())) {

                                // ストレージ権限がなければ次回から解析を行わない

                                AppPreferences.setNeedBpmAnalyze(getContext(), false);
                            }

                            // リザルトを受信したら、再度パーミッションチェックが行えるようにする
                            AppPreferences.setNeedPermissionCheck(getContext(), true);

                            // リスナー解除
                            PermissionHelper.getInstance().setListener(null);
                        }
                    });

                    // パーミッション要求
                    permissionHelper.requestPermissions(this, 1);
                }
            } else if (!permissionHelper.hasStoragePermissions(getContext())) {

                // With no analysis pending and no storage permission, an update-needed broadcast
                // is sent before the dialog asking whether to open settings.
                broadcast(AudioDataManager.createNeedUpdateIntent());

                // 権限がない場合設定画面に遷移するか確認する
                showDialog(createAlertDialog());
            }
        }
    }

    /**
     * フィルター作成
     *
     * @return フィルター
     */
    private IntentFilter createUpdateFilter() {

        // The action string must match the one DataUpdateReceiver compares against, or progress is
        // never dismissed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("DataManager.ACTION_UPDATE_COMPLETE");

        return filter;
    }

    /**
     * ログ表示ダイアログ
     */
    private void showLogFileDialog() {

        if (DEBUG) {

            // テストログファイルをリストアップする
            final ArrayList<String> logs = EmulatedLocationSource.getInstance().listLogs();

            // With no log files the dialog is not shown at all.
            if (0 == logs.size()) {
                return;
            }

            // The entry at index 0 stands for no log, so choice 0 maps to null; logs [a, b] become
            // [none, a, b] and choice 2 selects b.
            logs.add(0, "none");
            final String[] logNames = logs.toArray(new String[logs.size()]);

            // A one-element array lets the anonymous listeners share the choice; it stays null if
            // OK is pressed untouched, the same as picking none.
            final String[] selectedLog = new String[1];

            // ダイアログを表示
            new AlertDialog.Builder(getContext())//
                    .setTitle("Select a log file")//
                    .setSingleChoiceItems(logNames, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String value = (0 == which ? null : logNames[which]);

                            selectedLog[0] = value;
                        }
                    }) //
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String value = selectedLog[0];

                            EmulatedLocationSource.getInstance().setLogName(value);
                        }
                    })//
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })//
                    .show();
        }
    }

    /**
     * 速度表示ダイアログ
     */
    private void showPaceDialog() {

        if (DEBUG) {

            // ダイアログ表示
            NumberPickerDialogFragment dialog = DialogFragmentManager.createFragment(NumberPickerDialogFragment.class, this);
            dialog.setTitle("Debug Pace(距離(km)/時間(分))");
            // This request id is matched in onShow to apply the picked value.
            dialog.setRequestId(39321);

            dialog.setMinValue(0);
            dialog.setMaxValue(Integer.MAX_VALUE);

            // The cast applies to goalDistance before the division, so the integer division
            // truncates; a goalDistance of 300000 shows 5, and onShow turns 5 back into 300000.
            dialog.setValue((int) RunManager.goalDistance / (60 * 1000));
            dialog.setCancelable(false);
            dialog.setPositiveTitle("OK");
            dialog.setNegativeTitle("Cancel");

            showDialog(dialog);
        }
    }

    /**
     * 以下、ライフサイクル<br>
     * ----------------------------------------------
     */

    @Override
    public void onResume() {

        super.onResume();

        // ブロードキャスト開始
        receiver = new DataUpdateReceiver();
        // Registered on every resume and released in onPause, so at most one receiver is held at a
        // time.
        registerReceiverSafely(receiver, createUpdateFilter());

        checkPermissions();

        MainService service = getMainService();
        if (null != service) {

            service.scheduleCacheClear();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        if (null != receiver) {

            unregisterReceiverSafely(receiver);

            receiver = null;
        }
    }

    /**
     * onCreateView
     *
     * @param inflater           LayoutInflater
     * @param parent             ViewGroup
     * @param savedInstanceState Bundle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_run_menu, parent, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding lets the listener set in checkPermissions receive the result.
        PermissionHelper.getInstance().onRequestPermissionsResult(getContext(), requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Only DEBUG items are added below, so without DEBUG the menu stays empty.
        menu.clear();

        if (DEBUG) {

            // ログ表示

            final int count = 5;
            // Hidden item: the log dialog opens on the sixth tap (tapCount > 5), and the counter
            // then starts over.
            MenuItem logItem = addMenuItemWithActionView(menu, 273, R.layout.view_debug_mode);
            logItem.getActionView().setBackgroundColor(Color.CYAN);
            logItem.getActionView().findViewById(R.id.layout_debug).setOnClickListener(new View.OnClickListener() {

                private int tapCount = 0;

                @Override
                public void onClick(View v) {

                    tapCount++;
                    if (tapCount > count) {

                        tapCount = 0;
                        showLogFileDialog();
                    }
                }
            });

            // 速度設定
            MenuItem paceItem = addMenuItemWithActionView(menu, 274, R.layout.view_debug_mode);
            paceItem.getActionView().setBackgroundColor(Color.YELLOW);
            paceItem.getActionView().findViewById(R.id.layout_debug).setOnClickListener(new View.OnClickListener() {

                private int tapCount = 0;

                @Override
                public void onClick(View v) {

                    tapCount++;
                    if (tapCount > count) {

                        tapCount = 0;
                        showPaceDialog();
                    }
                }
            });

            // デバッグレベル変更メニュー
            MenuItem debugLevelItem = addMenuItemWithActionView(menu, 275, R.layout.view_debug_mode);
            debugLevelItem.getActionView().setBackgroundColor(Color.MAGENTA);
            debugLevelItem.getActionView().findViewById(R.id.layout_debug).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Unlike the other two items, this one has no tap counter and sets level 1 on
                    // every tap.
                    EmulatedLocationSource.setDebugLevel(1);
                }
            });
        }

    }

    @Override
    public void onShow(BaseDialogFragment dialog) {

        super.onShow(dialog);

        int requestId = dialog.getRequestId();
        // Request id 16 is the BPM analysis dialog built in dismissProgress; when onShow reports
        // it, the settings screen opens with argument 1.
        if (requestId == 16) {
            // BPM解析ダイアログの場合

            // 設定画面へ遷移
            startActivity(SettingsActivity.createIntent(getContext(), 1));
        }

        if (DEBUG && requestId == 39321) {
            // 速度

            NumberPickerDialogFragment numberPickerDialog = (NumberPickerDialogFragment) dialog;
            // The picked value times 60000 is used both as the emulated speed and as goalDistance,
            // e.g. 5 gives 300000 for both.
            EmulatedLocationSource.getInstance().setSpeed(numberPickerDialog.getValue() * 60 * 1000);
            RunManager.goalDistance = (numberPickerDialog.getValue() * 60 * 1000);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setActionBarTitleRes(R.string.actionbar_title_run_menu);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);

        // Both buttons share onClick, which tells them apart by view id.
        Button button = (Button) findViewByIdInRoot(R.id.button_history);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (Button) findViewByIdInRoot(R.id.button_create);
        if (null != button) {
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void dismissProgress() {

        super.dismissProgress();

        MainService service = getMainService();

        // The dialog is offered once: the flag is cleared before showing it, but only when the
        // service has tracks, so with no tracks the flag stays set for a later call.
        if (AppPreferences.isNeedBpmAnalyze(getContext())//
                && !service.getMediaManager().getTracks().isEmpty()) {
            // BPM解析要求のある場合
            // かつ、ミュージックリストがある場合

            AppPreferences.setNeedBpmAnalyze(getContext(), false);

            // ダイアログを表示する
            BaseDialogFragment dialog = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
            dialog.setRequestId(16);
            dialog.setTitle(getString(R.string.text_confirm));
            dialog.setMessage(getString(R.string.text_start_bpm_analyze));
            dialog.setPositiveTitle(getString(R.string.text_start_bpm_analyze_positive));
            dialog.setNegativeTitle(getString(R.string.text_start_bpm_analyze_negative));

            showDialog(dialog);
        }
    }

    /**
     * クリックイベント
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        BaseDialogFragment dialog;

        // ２つのパーミッションがある
        PermissionHelper helper = PermissionHelper.getInstance();

        // Both permissions are checked before either button acts; if one is missing, the settings
        // alert is shown instead.
        if (helper.hasStoragePermissions(getContext())
                && helper.hasLocationPermissions(getContext())) {

            AudioDataManager manager = getMainService().getMediaManager();

            if (id == R.id.button_history) {

                openHistory();
                return;
            } else if (id == R.id.button_create) {

                // Creating a run needs at least one analyzed track; otherwise an error dialog
                // explains that no songs were found.
                if (manager.hasAnalyzedTrack(getContext())) {

                    openCreate();
                    return;
                } else {

                    dialog = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
                    dialog.setTitle(getString(R.string.text_error));
                    dialog.setMessage(getString(R.string.text_not_found_songs));
                    dialog.setPositiveTitle(getString(R.string.text_ok));
                }
            } else {
                // Clicks from any other view return without showing a dialog.
                return;
            }
        } else {

            // 権限が足りない
            dialog = createAlertDialog();
        }

        // ダイアログ表示
        showDialog(dialog);
    }

    /**
     * コールバック用インターフェース<br>
     * <br>
     */
    public interface RunMenuCallback {

        /**
         * 履歴画面を開く
         */
        public void showHistory();

        /**
         * 作成画面を開く
         */
        public void showCreate();
    }

    /**
     * ブロードキャストレシーバー<br>
     * <br>
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        /**
         * Receives the update-complete broadcast that ends the progress started in
         * checkPermissions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Other actions are ignored; this one triggers dismissProgress and, through it, the
            // BPM analysis offer.
            if (TextUtils.equals(action, "DataManager.ACTION_UPDATE_COMPLETE")) {

                dismissProgress();
            }
        }
    }
}
