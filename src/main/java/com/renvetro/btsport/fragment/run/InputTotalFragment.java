/*
 * Collects a run target as either a distance or a duration, then hands the session to the next
 * step. Each input opens a picker dialog whose request id is the tapped view's id, so onShow and
 * onCancel can tell which one answered. Accepting one value clears the other, so at most one is
 * kept, and the next button is enabled only while the kept value is above zero. On next, the value
 * and BPM limits are written into runContents before notifyBaseLine.
 */
package com.renvetro.btsport.fragment.run;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.dialog.DistancePickerDialogFragment;
import com.renvetro.btsport.dialog.DualNumberPickerDialogFragment;
import com.renvetro.btsport.dialog.TimeInputDialogFragment;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.util.concurrent.TimeUnit;

public class InputTotalFragment extends BaseRunFragment {

    /**
     * Both start null, and accepting a dialog leaves only one of distance and time set; both null
     * means nothing has been entered.
     */
    private DistanceUnit distance;
    /**
     * Target duration in milliseconds, built from the time dialog's hours and minutes.
     */
    private Long time;

    public static InputTotalFragment newInstance(ExerciseSession run) {
        InputTotalFragment fragment = new InputTotalFragment();

        Bundle args = new Bundle();
        args.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", run);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input_total, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShow(BaseDialogFragment dialog) {
        super.onShow(dialog);

        int id = dialog.getRequestId();
        // Request ids are the view ids set in inputClickListener, so the dialog can be cast to the
        // matching picker type.
        if (id == R.id.textView_input_distance) {
            DistancePickerDialogFragment fragment = (DistancePickerDialogFragment) dialog;
            DistanceUnit input = fragment.getValue();

            distance = input;
            time = null;
        } else if (id == R.id.textView_input_time) {
            TimeInputDialogFragment fragment = (TimeInputDialogFragment) dialog;
            int hour = fragment.getHour();
            int minutes = fragment.getMinute();

            // For example, 1 hour 30 minutes gives 3600000 + 1800000 = 5400000 ms.
            long input = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minutes);

            time = input;
            distance = null;
        }
        updateInputViews();
        updateNextButton();
    }

    @Override
    public void onCancel(BaseDialogFragment dialog) {
        super.onCancel(dialog);

        // Cancelling a picker keeps the other value and nulls this one only when the other is set,
        // so at most one value stays set.
        int id = dialog.getRequestId();
        if (id == R.id.textView_input_distance) {
            if (time != null) {
                distance = null;
            }
        } else if (id == R.id.textView_input_time) {
            if (distance != null) {
                time = null;
            }
        }

        updateInputViews();
        updateNextButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHomeButtonEnabled(true);
        setActionBarTitleRes(R.string.actionbar_title_input);

        Button buttonNext = (Button) findViewByIdInRoot(R.id.button_next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 入力状態を設定してページ遷移
                    if (distance != null) {
                        runContents.setDistance(distance.getDistance());
                    } else if (time != null) {
                        runContents.setDistance(time);
                    } else {
                        return;
                    }
                    // The BPM limits are read from settings on each tap, so the session carries
                    // the values current at that moment.
                    runContents.bpmMax = AppSettings.getLimitBpm();
                    runContents.bpmMin = AppPreferences.getSmallLimit();
                    runContents.bpmBase = AppPreferences.getLargeLimit();
                    notifyBaseLine(runContents);
                }
            });
            // This only requires a value. updateNextButton at the end of onActivityCreated() replaces it with the
            // stricter check that the value is above zero.
            buttonNext.setEnabled(distance != null || time != null);
        }
        TextView textViewInputDistanceUnit = (TextView) findViewByIdInRoot(R.id.textView_input_distance_unit);
        if (textViewInputDistanceUnit != null) {
            textViewInputDistanceUnit.setText(DistanceUnit.getUnitSymbol());
        }

        TextView textViewInputDistance = (TextView) findViewByIdInRoot(R.id.textView_input_distance);
        if (textViewInputDistance != null) {
            textViewInputDistance.setOnClickListener(inputClickListener);
        }
        TextView textViewInputTime = (TextView) findViewByIdInRoot(R.id.textView_input_time);
        if (textViewInputTime != null) {
            textViewInputTime.setOnClickListener(inputClickListener);
        }

        TextView textViewWarning = (TextView) findViewByIdInRoot(R.id.textView_warning);
        if (textViewWarning != null) {
            // The warning shows when some included tracks lack an automatic BPM, e.g. 40 included
            // tracks with 35 auto-BPM ones.
            int countAll = AudioDataManager.countIncludedTracks(getContext());
            int countBpm = AudioDataManager.countAutoBpmTracks(getContext());
            textViewWarning.setVisibility(countBpm < countAll ? View.VISIBLE : View.GONE);
        }

        // 初期状態
        updateInputViews();
        updateNextButton();
    }

    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DualNumberPickerDialogFragment dialog = null;

            if (v.getId() == R.id.textView_input_distance) {
                DistancePickerDialogFragment fragment = DialogFragmentManager.createFragment(DistancePickerDialogFragment.class, InputTotalFragment.this);
                fragment.setTitle(getString(R.string.text_run_input_distance));
                // With no prior distance a new DistanceUnit set to 0.0 is shown; otherwise the
                // dialog starts from the current value.
                DistanceUnit d = (distance != null) ? distance : new DistanceUnit();
                if (distance == null) {
                    d.setDistance(0.0);
                }
                fragment.setValue(d);
                fragment.setValueBorder(0.0);
                dialog = fragment;
            } else if (v.getId() == R.id.textView_input_time) {
                TimeInputDialogFragment fragment = DialogFragmentManager.createFragment(TimeInputDialogFragment.class, InputTotalFragment.this);
                fragment.setTitle(getString(R.string.text_run_input_time));
                long t = time != null ? time : 0;
                // Splits the stored milliseconds back into hours and leftover minutes: 5400000 ms
                // gives 1 hour, and 5400000 - 3600000 = 1800000 ms gives 30 minutes; seconds are
                // dropped.
                long hours = TimeUnit.MILLISECONDS.toHours(t);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(t - TimeUnit.HOURS.toMillis(hours));
                fragment.setHour((int) hours);
                fragment.setMinute((int) minutes);
                fragment.setMinTime(0, 0);
                dialog = fragment;
            }

            if (dialog != null) {
                dialog.setPositiveTitle(getString(R.string.text_run_input_positive));
                dialog.setNegativeTitle(getString(R.string.text_run_input_negative));
                // The view id becomes the request id that onShow and onCancel branch on.
                dialog.setRequestId(v.getId());
                showDialog(dialog);
            }
        }
    };

    /**
     * Distance is tested in kilometers and time in milliseconds; either one above zero is enough,
     * while zero or null values fail.
     */
    private boolean isInputValid(DistanceUnit distance, Long time) {
        if (distance != null) {
            if (distance.getKilometers() > 0) {
                return true;
            }
        }
        if (time != null) {
            if (time > 0) {
                return true;
            }
        }
        return false;
    }

    private void updateNextButton() {
        Button buttonNext = (Button) findViewByIdInRoot(R.id.button_next);
        if (buttonNext != null) {
            boolean valid = isInputValid(this.distance, this.time);
            buttonNext.setEnabled(valid);
        }
    }

    private void updateInputViews() {
        TextView textViewInputDistance = (TextView) findViewByIdInRoot(R.id.textView_input_distance);
        if (textViewInputDistance != null) {
            int color;
            if (this.distance != null) {
                // An entered distance is shown with one decimal on a gray_200 background; an empty
                // field gets gray_400 instead, and the time field below follows the same rule.
                textViewInputDistance.setText(String.format("%02.1f", this.distance.getDistance()));
                color = ContextCompat.getColor(getContext(), R.color.gray_200);
            } else {
                textViewInputDistance.setText("");
                color = ContextCompat.getColor(getContext(), R.color.gray_400);
            }
            textViewInputDistance.setBackgroundColor(color);
        }
        TextView textViewInputTime = (TextView) findViewByIdInRoot(R.id.textView_input_time);
        if (textViewInputTime != null) {
            int color;
            if (this.time != null) {
                textViewInputTime.setText(TimeFormatter.formatHoursMinutes(this.time));
                color = ContextCompat.getColor(getContext(), R.color.gray_200);
            } else {
                textViewInputTime.setText("");
                color = ContextCompat.getColor(getContext(), R.color.gray_400);
            }
            textViewInputTime.setBackgroundColor(color);
        }
    }
}
