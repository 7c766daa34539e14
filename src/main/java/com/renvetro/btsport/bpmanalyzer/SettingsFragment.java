/*
 * Shows a fixed list of settings rows in which each row's type decides both how the row is drawn
 * and what a tap does. A tap opens a number or option picker, shows progress for a database
 * update, opens help in a browser, or launches SettingsActivity with the row's type. Picker
 * results come back through onShow, which saves them to AppSettings and redraws the list. A
 * receiver registered in onActivityCreated and unregistered in onDestroy handles two broadcasts:
 * an update-complete broadcast ends the progress display, and a database-change broadcast redraws
 * the list so the update badge can appear. Ending progress may also offer a one-time BPM analysis
 * prompt.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.activity.SettingsActivity;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.dialog.DisplayedValuesPickerDialogFragment;
import com.renvetro.btsport.dialog.NumberPickerDialogFragment;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.service.MainService;

import java.util.Locale;

public class SettingsFragment extends ListenerFragment {

    /**
     * Array order is list order. Type 0 rows are blank separators with no label; getView never
     * tags them, so the click handler ignores taps on them. Types 2 and 8 have no branch of their
     * own in the click handler and fall through to launching SettingsActivity with their type.
     */
    private SettingsRow rows[] = new SettingsRow[] {
        new SettingsRow(0, 0),
        new SettingsRow(6, R.string.text_update_database),
        new SettingsRow(1, R.string.text_bpm_analyze),
        new SettingsRow(2, R.string.text_race_notification_settings),
        new SettingsRow(3, R.string.text_bpm_limit_settings),
        new SettingsRow(4, R.string.text_bpm_delta_settings),
        new SettingsRow(5, R.string.text_distance_unit_settings),
        new SettingsRow(0, 0),
        new SettingsRow(7, R.string.text_help),
        new SettingsRow(8, R.string.text_usage_agreement),
    };

    /**
     * Set in onActivityCreated and cleared in onDestroy, which pairs each registration with one
     * unregistration.
     */
    private DataUpdateReceiver receiver;
    private SettingsAdapter adapter;

    public static SettingsFragment newInstance() {
        SettingsFragment instance = new SettingsFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * These action strings must match the ones DataUpdateReceiver.onReceive compares; an action
     * added here without a branch there is received and ignored.
     */
    private IntentFilter createUpdateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DataManager.ACTION_UPDATE_COMPLETE");
        filter.addAction("DataManager.ACTION_DETECT_UPDATE_DATABASE");
        return filter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return so that detail texts reflect settings or track counts changed in
        // SettingsActivity while this fragment was hidden.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field keeps a repeated call from unregistering the same receiver twice;
        // onActivityCreated registers a new one each time.
        if (receiver != null) {
            unregisterReceiverSafely(receiver);
            receiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onShow(BaseDialogFragment fragment) {
        // Request ids are the ones set before each dialog is shown: 240 for the BPM analysis
        // prompt from dismissProgress, and otherwise the row type set in the click handler.
        int id = fragment.getRequestId();
        // The prompt leads to the same SettingsActivity screen as the BPM analyze row (type 1).
        // This branch skips the redraw because no setting changes here.
        if (id == 240) {
            Intent intent = SettingsActivity.createIntent(getContext(), 1);
            startActivity(intent);
        } else {
            if (id == 3) {
                int value = ((NumberPickerDialogFragment) fragment).getValue();
                // The picker value is an index into AppSettings.BPM_OPTIONS, stored as 200 + index
                // * 10. For example, index 3 saves 230. The click handler applies the inverse when
                // it opens the picker.
                AppSettings.setLimitBpm(200 + value * 10, getContext());
            } else if (id == 4) {
                int value = ((NumberPickerDialogFragment) fragment).getValue();
                // The delta is stored as picked, with no conversion, because the picker range is
                // already 1 to 5.
                AppSettings.setDeltaBpm(value, getContext());
            } else if (id == 5) {
                int index = ((DisplayedValuesPickerDialogFragment) fragment).getSelectedIndex();
                // The option index itself is saved as the distance unit, and getView reads it back
                // through DistanceUnit.getUnitSymbol.
                AppSettings.setDistanceUnit(index, getContext());
            }
            // Redraws so that the detail text of the changed row shows the new value.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setActionBarTitleRes(R.string.text_actionbar_title_settings);

        // A new receiver is registered each time the activity is created; onDestroy unregisters
        // it.
        receiver = new DataUpdateReceiver();
        registerReceiverSafely(receiver, createUpdateFilter());

        ListView lv = (ListView) findViewByIdInRoot(R.id.settingsListView);
        adapter = new SettingsAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only content rows get a SettingsRow tag in getView, so blank separators stop
                // here.
                if (view.getTag() == null || !(view.getTag() instanceof SettingsRow)) {
                    return;
                }
                SettingsRow settingsRow = (SettingsRow) view.getTag();
                // This variable also holds the option picker (assigned as a
                // NumberPickerDialogFragment), so the shared setup and showDialog after the
                // branches serve all three picker rows. Rows that open no picker leave it null.
                NumberPickerDialogFragment numberPicker = null;
                if (settingsRow.type == 3) {
                    numberPicker = DialogFragmentManager.createFragment(NumberPickerDialogFragment.class, SettingsFragment.this);
                    numberPicker.setTitle(getString(R.string.text_bpm_limit_settings));
                    numberPicker.setWrap(false);

                    numberPicker.setDisplayedValues(AppSettings.BPM_OPTIONS);
                    // This reverses the mapping in onShow. A limit of 230 gives (230 - 200) / 10 =
                    // 3, and integer division rounds down any limit that is not a multiple of 10.
                    int value = (AppSettings.getLimitBpm() - 200) / 10;
                    numberPicker.setValue(value);

                } else if (settingsRow.type == 4) {
                    numberPicker = DialogFragmentManager.createFragment(NumberPickerDialogFragment.class, SettingsFragment.this);
                    numberPicker.setTitle(getString(R.string.text_bpm_delta_settings));
                    numberPicker.setWrap(false);

                    numberPicker.setMinValue(1);
                    numberPicker.setMaxValue(5);
                    numberPicker.setValue(AppSettings.getDeltaBpm());
                } else if (settingsRow.type == 5) {
                    DisplayedValuesPickerDialogFragment dvPicker = DialogFragmentManager.createFragment(
                            DisplayedValuesPickerDialogFragment.class, SettingsFragment.this);
                    dvPicker.setTitle(getString(R.string.text_distance_unit_settings));
                    dvPicker.setSelectedIndex(AppSettings.getDistanceUnit());
                    numberPicker = dvPicker;
                } else if (settingsRow.type == 6) {
                    // Without storage permission, the row shows an alert instead of progress.
                    PermissionHelper helper = PermissionHelper.getInstance();
                    if (helper.hasStoragePermissions(getContext())) {
                        showProgress();
                    } else {
                        BaseDialogFragment dialog = createAlertDialog();
                        showDialog(dialog);
                    }
                } else if (settingsRow.type == 7) {
                    Uri uri = Uri.parse(getResources().getString(R.string.url_help));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If no app can open the link, the tap does nothing.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // do nothing
                    }
                } else {
                    // This branch receives types 1, 2 and 8. Only type 1 has preconditions: it
                    // needs storage permission and at least one included track.
                    if (settingsRow.type == 1) {
                        PermissionHelper helper = PermissionHelper.getInstance();
                        if (!helper.hasStoragePermissions(getContext())) {
                            BaseDialogFragment dialog = createAlertDialog();
                            showDialog(dialog);
                            return;
                        }

                        // 有効トラックがない場合は、何もしない。
                        if (AudioDataManager.countIncludedTracks(getContext()) == 0) {
                            return;
                        }
                    }

                    Intent intent = SettingsActivity.createIntent(getContext(), settingsRow.type);
                    startActivity(intent);
                }

                // Only the limit, delta and distance-unit rows reach this block with a picker.
                if (numberPicker != null) {
                    // The row type becomes the request id so that onShow can tell the three
                    // pickers apart.
                    numberPicker.setRequestId(settingsRow.type);
                    numberPicker.setPositiveTitle(getString(R.string.text_setting_dialog_positive));
                    numberPicker.setNegativeTitle(getString(R.string.text_setting_dialog_negative));
                    showDialog(numberPicker);
                }
            }
        });

        // A progress tag in the arguments means a database update may still be running. The
        // superclass then ends or resumes the progress; ending it redraws the adapter, so this
        // runs after the adapter is set.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called when DataUpdateReceiver gets the update-complete action. After the success toast, it
     * may show the BPM analysis prompt, then redraws the list so counts and the badge reflect the
     * update.
     */
    @Override
    protected void dismissProgress() {
        super.dismissProgress();
        Toast.makeText(getContext(), getString(R.string.text_updating_database_success), Toast.LENGTH_SHORT).show();

        /** Bpm自動解析 ダイアログ */
        MainService service = getMainService();
        // The preference flag is cleared before the dialog is shown, so the prompt appears at most
        // once for each time the flag is set, and only if the service holds tracks.
        if (AppPreferences.isNeedBpmAnalyze(getContext()) && !service.getMediaManager().getTracks().isEmpty()) {
            AppPreferences.setNeedBpmAnalyze(getContext(), false);

            BaseDialogFragment dialog = DialogFragmentManager.createFragment(BaseDialogFragment.class, SettingsFragment.this);
            // onShow uses 240 to launch BPM analysis in SettingsActivity.
            dialog.setRequestId(240);
            dialog.setTitle(getString(R.string.text_confirm));
            dialog.setMessage(getString(R.string.text_start_bpm_analyze));
            dialog.setPositiveTitle(getString(R.string.text_start_bpm_analyze_positive));
            dialog.setNegativeTitle(getString(R.string.text_start_bpm_analyze_negative));
            showDialog(dialog);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * type selects drawing and tap behaviour; labelRes is a string resource and is 0 for
     * separators.
     */
    private static final class SettingsRow {
        private int type;
        private int labelRes;
        private SettingsRow(int type, int labelRes) {
            this.type = type;
            this.labelRes = labelRes;
        }
    }

    /**
     * Draws rows straight from the rows array; items and ids are just positions.
     */
    private class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep blank and content layouts in separate recycling pools, so a
            // reused convertView always has the layout its type needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            SettingsRow settingsRow = rows[position];
            return settingsRow.type == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SettingsRow settingsRow = rows[position];
            if (settingsRow.type == 0) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.view_row_settings_blank, null);
                }
                // Backgrounds are set on every bind because recycled views can still carry a
                // colour from their previous row, such as the gray from an empty track count.
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.view_row_settings, null);
                }
                convertView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_row));
                // The click handler reads this tag to find which row was tapped.
                convertView.setTag(settingsRow);

                ImageView badge = convertView.findViewById(R.id.imageView_badge);
                // Hidden by default on each bind, because only the update-database row may show
                // the badge.
                badge.setVisibility(View.GONE);

                TextView title = convertView.findViewById(R.id.textView);
                title.setText(settingsRow.labelRes);

                TextView detail = convertView.findViewById(R.id.subTextView);
                if (settingsRow.type == 1) {
                    detail.setVisibility(View.VISIBLE);

                    // Bpm解析対象Track取得
                    int includeCount = AudioDataManager.countIncludedTracks(getContext());
                    int bpmAnalyzeCount = AudioDataManager.countAutoBpmTracks(getContext());

                    // Both counts are capped at 99999 for display only; for example, 120000 shows
                    // as 99999. The zero test below is unaffected by the cap.
                    includeCount = Math.min(includeCount, 99999);
                    bpmAnalyzeCount = Math.min(bpmAnalyzeCount, 99999);
                    detail.setText(
                            getString(R.string.text_bpm_analyze_detail,
                                    new Object[] {bpmAnalyzeCount, includeCount}));

                    // A gray background marks the row when no tracks are included; the click
                    // handler also does nothing for this case.
                    if (includeCount == 0) {
                        convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_200));
                    }
                } else if (settingsRow.type == 3) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(String.format(Locale.getDefault(), "%d", AppSettings.getLimitBpm()));
                } else if (settingsRow.type == 4) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(String.format(Locale.getDefault(), "%d", AppSettings.getDeltaBpm()));
                } else if (settingsRow.type == 5) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(DistanceUnit.getUnitSymbol());
                } else if (settingsRow.type == 6) {
                    detail.setVisibility(View.GONE);
                    // With no service, the badge stays hidden from the default set above.
                    MainService service = AppApplication.getService();
                    if (service != null) {
                        badge.setVisibility(service.getMediaManager().needsUpdate() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    detail.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    /**
     * The update-complete action ends progress directly. The database-change action posts a redraw
     * to the activity thread, so the update row recomputes its badge from needsUpdate.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "DataManager.ACTION_UPDATE_COMPLETE")) {
                dismissProgress();
            } else if (TextUtils.equals(action, "DataManager.ACTION_DETECT_UPDATE_DATABASE")) {
                runOnActivityThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
