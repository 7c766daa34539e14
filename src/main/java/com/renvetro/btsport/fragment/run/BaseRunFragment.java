/*
 * Base for the run-setup screens. It holds the ExerciseSession being edited and offers notify
 * methods that hand a session to the hosting activity to move between screens. Subclasses put the
 * session into the arguments bundle, and onActivityCreated reads it into runContents.
 */
package com.renvetro.btsport.fragment.run;

import android.os.Bundle;

import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.model.ExerciseSession;

/**
 * Each notify method forwards to the activity only when it implements
 * PlaylistActionListener.Callbacks. Otherwise, or when detached, the call is dropped.
 */
public class BaseRunFragment extends ListenerFragment {
	/**
	 * After onActivityCreated this is never null, so subclasses can use it once
	 * super.onActivityCreated has returned.
	 */
	protected ExerciseSession runContents;

    /**
     * The parameter shadows the field, so the session passed in is forwarded, not runContents.
     */
    public void notifyBaseLine(ExerciseSession runContents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null
				&& activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks) activity).onBaseLineRequested(runContents);
		}
    }

	public void notifyCurveEdit(ExerciseSession runContents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null
				&& activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks) activity).onCurveEditRequested(runContents);
		}
	}

	public void notifySetup(ExerciseSession contents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null
				&& activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks) activity).onSetupRequested(contents);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		// The session is read from the same key that subclasses write in their newInstance
		// methods.
		if (bundle != null && bundle.containsKey("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS")) {
			runContents = (ExerciseSession)bundle.getSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS");
		}
		// When the key is absent or holds null, a new empty session is used instead.
		if (runContents == null) {
			runContents = new ExerciseSession();
		}
	}

	public void notifyPlaybackSetup (ExerciseSession contents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null && activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks)activity).onPlaybackSetupRequested(contents);
		}
	}

	public void notifyStartRun (ExerciseSession contents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null && activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks)activity).onStartRunRequested(contents);
		}
	}

	public void notifyPlaylistDetail (ExerciseSession contents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null && activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks)activity).onPlaylistDetailRequested(contents);
		}
	}

	public void notifyRunHistory (ExerciseSession contents) {
		BaseActivity activity = getBaseActivity();
		if (activity != null && activity instanceof PlaylistActionListener.Callbacks) {
			((PlaylistActionListener.Callbacks)activity).onRunHistoryRequested(contents);
		}
	}

}
