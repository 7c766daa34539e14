/*
 * Shows the result of a finished run and lets the user save it, update it or leave it.
 * onActivityCreated reads a PlaybackSession from the fragment arguments and broadcasts a run
 * reset. It then fills the time, pace and distance readouts, the BPM graph and the playlist list,
 * and sets up the buttons according to the session mode. The save, update and discard buttons and
 * the confirm-dialog callback all end in finishActivity, which returns to MainActivity when this
 * activity is the task root. The graph-visible flag lives in the arguments, so the section toggle
 * reads and writes the same value.
 */
package com.renvetro.btsport.fragment.run;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.activity.MainActivity;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.PlaybackSession;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.graph.TrackGraph;
import com.renvetro.btsport.model.library.PlaylistRow;
import com.renvetro.btsport.model.library.RowAdapter;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.RunManager;
import com.renvetro.btsport.view.graph.BpmGraphView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RunResultFragment extends BaseRunFragment implements
		BaseActivity.BackInterceptor {

	/**
	 * Set once the not-save dialog reports back with request id 16. Until then canGoBack blocks
	 * back navigation.
	 */
	private boolean confirmedDiscard = false;

	/**
	 * Packs the session as a Serializable and starts with the graph flag true, which
	 * onActivityCreated then applies through setGraphVisible.
	 */
	public static RunResultFragment newInstance(PlaybackSession contents) {
		final RunResultFragment fragment = new RunResultFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(
				"RunResultFragment.KEY_BUNDLE_RUN_RESULT_CONTENTS", contents);
		bundle.putBoolean("RunResultFragment.KEY_BUNDLE_SHOW_GRAPH", true);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Request id 16 is what onShow matches to tell this dialog apart from the other dialogs this
	 * fragment shows.
	 */
	private void showNotSaveDialog() {
		BaseDialogFragment fragment = DialogFragmentManager.createFragment(
				BaseDialogFragment.class, this);
		fragment.setRequestId(16);
		fragment.setTitle(getString(R.string.text_confirm));
		fragment.setMessage(getString(R.string.text_confirm_not_save_run_result));
		fragment.setPositiveTitle(getString(R.string.text_confirm_not_save_run_result_positive));
		fragment.setNegativeTitle(getString(R.string.text_confirm_not_save_run_result_negative));
		showDialog(fragment);
	}

	/**
	 * Inserts the session as a new playlist and shows a success or failure toast. The activity
	 * finishes in both cases.
	 */
	private void saveResult(PlaybackSession playSession) {
		boolean success = AudioDataManager.insertPlaylist(getContext(),
				playSession);
		Toast.makeText(
				getContext(),
				getString((success ? R.string.text_save_run_result_success
						: R.string.text_save_run_result_fail)),
				Toast.LENGTH_SHORT).show();
		finishActivity();
	}

	/**
	 * The flag is written back to the arguments first, so the next tap on the section flips the
	 * stored value. Visible pins the section to the parent bottom and shows an up arrow; hidden
	 * drops that rule and shows a down arrow. Only the argument changes when the handle view is
	 * absent.
	 */
	private void setGraphVisible(boolean visible) {
		Bundle args = getArguments();
		args.putBoolean("RunResultFragment.KEY_BUNDLE_SHOW_GRAPH", visible);
		ImageView handle = (ImageView) findViewByIdInRoot(R.id.imageView_up_down);
		if (handle != null) {
			final RelativeLayout layout = (RelativeLayout) findViewByIdInRoot(R.id.layout_section);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout
					.getLayoutParams();
			if (visible) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				handle.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.button_mini_arrow_up));
			} else {
				lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				handle.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.button_mini_arrow_down));
			}
			layout.setLayoutParams(lp);
		}
	}

	/**
	 * Used for sessions not in CREATE mode: it writes the session over its existing playlist
	 * instead of inserting a new one, then finishes.
	 */
	private void updateResult(PlaybackSession playSession) {
		AudioDataManager.updatePlaylist(getContext(), playSession);
		finishActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_run_result, container, false);
	}

	@Override
	public boolean canGoBack() {
		boolean canGoBack;
		// After confirmation, back is allowed. Otherwise the dialog is shown and the flag is still
		// false at this point, so this path returns false and the leave happens later through
		// onShow.
		if (confirmedDiscard == true) {
			canGoBack = true;
		} else {
			showNotSaveDialog();
			canGoBack = confirmedDiscard;
		}
		return canGoBack;
	}

	@Override
	protected void finishActivity() {
		BaseActivity activity = getBaseActivity();
		// When this activity is the task root, MainActivity is started with CLEAR_TASK so that it
		// becomes the task before this activity finishes.
		if (activity != null && activity.isTaskRoot()) {
			Intent intent = new Intent();
			intent.setClass(activity.getApplicationContext(),
					MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		super.finishActivity();
	}

	@Override
	public void onShow(BaseDialogFragment fragment) {
		super.onShow(fragment);
		// Any dialog callback with id 16 counts as confirmation. The flag is set first so that a
		// later canGoBack passes, and then the activity finishes.
		if (fragment.getRequestId() == 16) {
			confirmedDiscard = true;
			finishActivity();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitleRes(R.string.actionbar_title_run_result);

		// Resets the run manager each time the result screen is created.
		broadcast(RunManager.resetIntent());

		PlaybackSession contents = null;
		Bundle args = getArguments();
		if (args != null
				&& args.containsKey("RunResultFragment.KEY_BUNDLE_RUN_RESULT_CONTENTS")) {
			contents = (PlaybackSession) args
					.getSerializable("RunResultFragment.KEY_BUNDLE_RUN_RESULT_CONTENTS");
		}
		// Missing arguments or a null session leave nothing to show, so the activity finishes at
		// once and no views are set up.
		if (contents == null) {
			finishActivity();
			return;
		}
		final PlaybackSession playSession = contents;

		// CREATE mode shows discard and save, where save inserts a new playlist. Any other mode
		// shows only next, which updates the existing playlist.
		boolean showSaveButton = (contents.mode == ExerciseSession.Mode.CREATE);
		Button discardBtn = (Button) findViewByIdInRoot(R.id.button_left);
		if (discardBtn != null) {
			discardBtn.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);
			discardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishActivity();
				}
			});

		}
		Button saveBtn = (Button) findViewByIdInRoot(R.id.button_right);
		if (saveBtn != null) {
			saveBtn.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveResult(playSession);
				}
			});
		}
		Button nextBtn = (Button) findViewByIdInRoot(R.id.button_next);
		if (nextBtn != null) {
			nextBtn.setVisibility(showSaveButton ? View.GONE : View.VISIBLE);
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateResult(playSession);
				}
			});
		}

		View section = findViewByIdInRoot(R.id.layout_section);
		if (section != null) {
			section.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setGraphVisible(!getArguments().getBoolean(
							"RunResultFragment.KEY_BUNDLE_SHOW_GRAPH"));
				}
			});
			setGraphVisible(getArguments().getBoolean(
					"RunResultFragment.KEY_BUNDLE_SHOW_GRAPH"));
		}

		View instrumentArea = findViewByIdInRoot(R.id.layout_instrument_area);
		if (instrumentArea != null) {
			long playTime = playSession.getTotalTime();
			// Hours serve only as a cap. At 100 hours or more, all three fields show "--" instead
			// of formatted values; for example, 360,000,000 ms gives exactly 100 hours.
			long hours = TimeUnit.MILLISECONDS.toHours(playTime);
			TextView timeHoursView = instrumentArea
					.findViewById(R.id.textView_instrument_time_hours);
			if (timeHoursView != null) {
				timeHoursView.setText(hours >= 100 ? "--"
						: TimeFormatter.formatHours(playTime));
			}
			TextView timeMinutesView = instrumentArea
					.findViewById(R.id.textView_instrument_time_minutes);
			if (timeMinutesView != null) {
				timeMinutesView.setText(hours >= 100 ? "--"
						: TimeFormatter.formatMinutes(playTime));
			}
			TextView timeSecondsView = instrumentArea
					.findViewById(R.id.textView_instrument_time_seconds);
			if (timeSecondsView != null) {
				timeSecondsView.setText(hours >= 100 ? "--"
						: TimeFormatter.formatSeconds(playTime));
			}

			TextView paceView = instrumentArea
					.findViewById(R.id.textView_instrument_pace);
			if (paceView != null) {
				// Pace is split into whole minutes plus a fraction that becomes seconds by
				// truncation. For example, 5.5 gives "05:30", and 4.26 gives 4 and 0.26*60=15.6,
				// shown as "04:15". From 100 minutes on, the field shows "--:--".
				double pace = playSession.getPace();
				long paceMinutes = (long) pace;
				paceView
						.setText((paceMinutes >= 100) ? "--:--" : String
								.format("%02d:%02d", paceMinutes,
										(long) ((pace - paceMinutes) * 60.0)));
			}
			TextView paceUnitView = instrumentArea
					.findViewById(R.id.textView_instrument_pace_unit);
			if (paceUnitView != null) {
				paceUnitView.setText(getString(R.string.text_pace_unit,
						DistanceUnit.getUnitSymbol()));
			}

			TextView distanceView = instrumentArea
					.findViewById(R.id.textView_instrument_distance);
			if (distanceView != null) {
				DistanceUnit measurement = playSession.getMeasurement();
				if (measurement != null) {
					// Distances of 1000 or more show the fixed "999.9", and smaller ones are
					// formatted with one decimal. The unit symbol below is set only when a
					// measurement exists, just like this field.
					distanceView.setText(measurement.getDistance() >= 1000.0 ? "999.9"
							: measurement.formatDistance(1, false));
				}
			}

			TextView distanceUnitView = instrumentArea
					.findViewById(R.id.textView_instrument_distance_unit);
			if (distanceUnitView != null
					&& playSession.getMeasurement() != null) {
				distanceUnitView.setText(DistanceUnit.getUnitSymbol());
			}
		}

		BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
		if (graphView != null) {
			graphView.setGraphEngine(new TrackGraph(playSession));
		}

		// Each playlist point becomes one row carrying its music index, track and favorite flag,
		// in the order getPlaylistPoints returns them.
		ListView list = (ListView) findViewByIdInRoot(R.id.listView_playlist);
		if (list != null) {
			List rows = new ArrayList();
			for (RangeEntry entry : playSession.getPlaylistPoints()) {
				rows.add(new PlaylistRow(entry.musicIndex, entry.track,
						entry.favorite));
			}
			RowAdapter adapter = new RowAdapter(rows);
			list.setAdapter(adapter);
		}
	}

}
