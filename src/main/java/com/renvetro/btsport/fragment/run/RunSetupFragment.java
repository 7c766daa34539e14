/*
 * Prepares a run before it starts: the user picks a pitch-control percentage and a
 * race-notification switch, sees a static pace graph, and presses next. Both settings are kept in
 * the fragment arguments, so the views and the dialog read the same stored values. startRun checks
 * storage and location permissions and that location is on, and applies the pitch to the player.
 * It then starts the run directly, or broadcasts a reset and leaves the start to RunStateReceiver.
 * The receiver is registered in onActivityCreated and unregistered in onDestroy.
 */
package com.renvetro.btsport.fragment.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.dialog.PitchControlDialogFragment;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.StaticPaceGraph;
import com.renvetro.btsport.model.location.LocationTracker;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;
import com.renvetro.btsport.model.manager.RunManager;
import com.renvetro.btsport.service.MainService;
import com.renvetro.btsport.view.graph.BpmGraphView;

public class RunSetupFragment extends BaseRunFragment {

	/**
	 * Receives run state updates so that a pending start can go ahead. It is null while no
	 * receiver is registered.
	 */
	private RunStateReceiver stateReceiver;

	/**
	 * Stores the percentage in the arguments and then shows it. Zero or less shows the off text;
	 * anything else shows one decimal and a percent sign, so 2.5 shows "2.5%". Only the argument
	 * is updated when the area view is missing.
	 */
	private void updatePitchControl(double value) {
		Bundle args = getArguments();
		args.putDouble("RunSetupFragment.BUNDLE_KEY_PITCH_CONTROL", value);
		View view = findViewByIdInRoot(R.id.layout_pitch_control_area);
		if (view != null) {
			TextView text = view.findViewById(R.id.textView);
			if (value <= 0) {
				text.setText(R.string.text_pitch_control_off);
			} else {
				text.setText(String.format("%1.1f%%", value));
			}
		}
	}

	/**
	 * The dialog opens at the stored percentage, or 0.0 when none is stored. Id 16 lets onShow
	 * recognise it and cast it back.
	 */
	private void showPitchDialog() {
		PitchControlDialogFragment dialog = DialogFragmentManager.createFragment(
				PitchControlDialogFragment.class, this);
		dialog.setTitle(getString(R.string.text_pitch_control_dialog_title));
		Bundle args = getArguments();
		dialog.setPitchValue(args.getDouble("RunSetupFragment.BUNDLE_KEY_PITCH_CONTROL",
				0.0));
		dialog.setRequestId(16);
		dialog.setPositiveTitle(getString(R.string.text_pitch_control_dialog_positive));
		dialog.setNegativeTitle(getString(R.string.text_pitch_control_dialog_negative));
		showDialog(dialog);
	}

	private void showGpsPermissionError() {
		BaseDialogFragment fragment = DialogFragmentManager.createFragment(
				BaseDialogFragment.class, this);
		fragment.setTitle(getString(R.string.text_error));
		fragment.setMessage(getString(R.string.text_permission_gps));
		fragment.setPositiveTitle(getString(R.string.text_ok));
		showDialog(fragment);
	}

	private void startRun() {

		PermissionHelper helper = PermissionHelper.getInstance();
		boolean locationEnabled = false;

		// A missing storage or location permission shows the alert dialog and stops. Whether
		// location is switched on is checked only once both permissions are held.
		if (!helper.hasStoragePermissions(getContext())
				|| !helper.hasLocationPermissions(getContext())) {
			showDialog(createAlertDialog());
			return;
		} else {
			locationEnabled = LocationTracker.isLocationEnabled(getContext());
		}

		if (!locationEnabled) {
			showGpsPermissionError();
			return;
		}
		double pitchControl = 0.0;
		Bundle args = getArguments();
		// The stored value is a percentage, so it is divided by 100 and added to DEFAULT_PITCH:
		// 2.5 becomes 0.025 above the default. It is written to runContents before the service
		// check, so it stays set even when the service is missing and nothing starts.
		pitchControl = args.getDouble("RunSetupFragment.BUNDLE_KEY_PITCH_CONTROL",
				0.0) / 100.0;
		runContents.pitchControl = AudioPlaybackManager.DEFAULT_PITCH
				+ pitchControl;

		MainService service = getMainService();
		if (service == null) {
			return;
		}
		AudioPlaybackManager playback = service.getPlayerManager();
		playback.setPitch(runContents.pitchControl);
		playback.setPitchControlEnabled(true);
		// A missing switch counts as off.
		Switch sw = (Switch) findViewByIdInRoot(R.id.switch_race_notification);
		runContents.raceNotification = sw != null && sw.isChecked();
		// When the run manager is IDLE the run starts at once. Otherwise a reset is broadcast and
		// RunStateReceiver retries on the next state update.
		if (service.getRunManager().getState() == RunManager.IDLE) {
			notifyStartRun(runContents);
		} else {
			broadcast(RunManager.resetIntent());
		}
	}

	/**
	 * The race-notice flag starts false; the switch in onActivityCreated reads it from these
	 * arguments.
	 */
	public static RunSetupFragment newInstance(ExerciseSession contents) {
		final RunSetupFragment fragment = new RunSetupFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", contents);
		bundle.putBoolean("BUNDLE_KEY_RACE_NOTICE", false);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * PLAYBACKモードでのファクトリーメソッド
	 * 
	 * @param contents 練習内容を含んだ実体。モードをPLAYBACKで上書きします。
	 */
	public static RunSetupFragment newPlaybackInstance(ExerciseSession contents) {
		final RunSetupFragment fragment = new RunSetupFragment();
		Bundle bundle = new Bundle();
		// This sets the mode on the caller's object itself, so the caller's session is also in
		// PLAYBACK mode afterwards.
		contents.mode = ExerciseSession.Mode.PLAYBACK;
		bundle.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", contents);
		bundle.putBoolean("BUNDLE_KEY_RACE_NOTICE", false);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the field lets the null check in onActivityCreated register a new receiver.
		if (stateReceiver != null) {
			unregisterReceiverSafely(stateReceiver);
			stateReceiver = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_run_setup, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// The home item triggers goBack, but the event is still passed on to the superclass.
		if (itemId == android.R.id.home) {
			goBack();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onShow(BaseDialogFragment fragment) {
		super.onShow(fragment);
		// Request id 16 marks the pitch dialog from showPitchDialog, so the cast holds for it. The
		// chosen value is stored and displayed.
		if (fragment.getRequestId() == 16) {
			final PitchControlDialogFragment pitchDlg = (PitchControlDialogFragment) fragment;
			updatePitchControl(pitchDlg.getPitchValue());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHomeButtonEnabled(true);

		setActionBarTitle(getString(R.string.actionbar_title_start_wait));
		// Registered once. It stays until onDestroy clears it.
		if (stateReceiver == null) {
			stateReceiver = new RunStateReceiver();
			registerReceiverSafely(stateReceiver, new IntentFilter(
					RunManager.ACTION_UPDATE_STATE));
		}

		BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
		if (graphView != null) {
			graphView.setGraphEngine(new StaticPaceGraph(runContents));
		}
		Switch raceNotification = (Switch) findViewByIdInRoot(
				R.id.switch_race_notification);
		if (raceNotification != null) {
			raceNotification.setSwitchTextAppearance(getContext(),
					R.style.SwitchTextAppearance);
			// The switch is set from the arguments both before and after the listener is attached.
			// The listener copies each later change back to the arguments, so the stored flag
			// follows the switch.
			raceNotification.setChecked(getArguments().getBoolean(
					"BUNDLE_KEY_RACE_NOTICE"));
			raceNotification
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							getArguments()
									.putBoolean("BUNDLE_KEY_RACE_NOTICE",
											isChecked);
						}
					});
			raceNotification.setChecked(
					getArguments().getBoolean("BUNDLE_KEY_RACE_NOTICE",
							false));
		}
		Button nextButton = (Button) findViewByIdInRoot(R.id.button_next);
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRun();
				}
			});
		}

		View view = findViewByIdInRoot(R.id.layout_pitch_control_area);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPitchDialog();
				}
			});
			// Shows the stored pitch when the view is created. With nothing stored, the default
			// 0.0 displays the off text.
			Bundle args = getArguments();
			updatePitchControl(
					args.getDouble("RunSetupFragment.BUNDLE_KEY_PITCH_CONTROL",
							0.0));
		}
	}

	/**
	 * Retries the pending run start after a state update, once getState returns IDLE. It does
	 * nothing when the service is unavailable.
	 */
	private class RunStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(RunManager.ACTION_UPDATE_STATE, action)) {
				// runContents is the same object that startRun filled, so the pitch and race flag
				// set there carry into the delayed start.
				final MainService service = getMainService();
				if ((service != null) && (service.getRunManager().getState()
						== RunManager.IDLE)) {
					notifyStartRun(runContents);
				}
			}
		}
	}

}
