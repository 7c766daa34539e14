/*
 * Runs the multi-step run-planning flow in one container. It opens either on the playlist history
 * or on total input for a fresh ExerciseSession. Each callback from the hosted fragments swaps in
 * the next screen for the session it passes, adding a back-stack entry so back steps to the
 * previous screen. Starting the run hands the session to RunActivity and closes this activity.
 */
package com.renvetro.btsport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.fragment.BaseFragment;
import com.renvetro.btsport.fragment.run.BpmBaseLineFragment;
import com.renvetro.btsport.fragment.run.BpmLineModifyFragment;
import com.renvetro.btsport.fragment.run.InputTotalFragment;
import com.renvetro.btsport.fragment.run.PlaylistActionListener;
import com.renvetro.btsport.fragment.run.PlaylistDetailFragment;
import com.renvetro.btsport.fragment.run.PlaylistHistoryFragment;
import com.renvetro.btsport.fragment.run.RunHistoryFragment;
import com.renvetro.btsport.fragment.run.RunSetupFragment;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.manager.RunManager;

public class PlayListActivity
        extends BaseActivity
        implements PlaylistActionListener.Callbacks
{
    /**
     * Only the presence of this extra is checked, never its value.
     */
    private static final String KEY_BUNDLE_HISTORY = "PlayListActivity.KEY_BUNDLE_HISTORY";
    private static final String KEY_BUNDLE_RUN_CONTENTS = "PlayListActivity.KEY_BUNDLE_RUN_CONTENTS";

    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, PlayListActivity.class);
        // A new, empty session starts each planning flow; createHistoryIntent also passes one,
        // though the history branch of onCreate does not read it.
        intent.putExtra(KEY_BUNDLE_RUN_CONTENTS, new ExerciseSession());
        return intent;
    }

    public static Intent createHistoryIntent(Context context)
    {
        Intent intent = new Intent(context, PlayListActivity.class);
        intent.putExtra(KEY_BUNDLE_RUN_CONTENTS, new ExerciseSession());
        intent.putExtra(KEY_BUNDLE_HISTORY, true);
        return intent;
    }

    @Override
    public void onBaseLineRequested(ExerciseSession session) {
        BaseFragment fragment = BpmBaseLineFragment.newInstance(session);
        showFragmentWithBackStack(R.id.layout_content, fragment);
    }

    @Override
    public void onCurveEditRequested(ExerciseSession session) {

        BaseFragment fragment = BpmLineModifyFragment.newInstance(session);
        showFragmentWithBackStack(R.id.layout_content, fragment);
    }

    @Override
    public void onSetupRequested(ExerciseSession session) {
        BaseFragment fragment = RunSetupFragment.newInstance(session);
        showFragmentWithBackStack(R.id.layout_content, fragment);
    }

    @Override
    public void onPlaybackSetupRequested(ExerciseSession session) {
        // Same setup screen as onSetupRequested, built with newPlaybackInstance instead of
        // newInstance.
        BaseFragment fragment = RunSetupFragment.newPlaybackInstance(session);
        showFragmentWithBackStack(R.id.layout_content, fragment);
    }

    @Override
    public void onStartRunRequested(ExerciseSession session) {
        // Calling finish after startActivity drops the planning screens, so back from the run does
        // not return to them.
        Intent intent = RunActivity.createIntent(this, session);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPlaylistDetailRequested(ExerciseSession session) {
        BaseFragment fragment = PlaylistDetailFragment.newInstance(session);
        showFragmentWithBackStack(R.id.layout_content, fragment);
    }

    @Override
    public void onRunHistoryRequested(ExerciseSession session) {
        BaseFragment fragment = RunHistoryFragment.newInstance(session);
        showFragmentWithBackStack(R.id.layout_content, fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);
        // On recreation the fragment manager restores the stack of screens, so the first screen is
        // added, and the extras read, only on a fresh start.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            BaseFragment fragment;

            if (intent.hasExtra(KEY_BUNDLE_HISTORY)) {
                fragment = PlaylistHistoryFragment.newInstance();
            } else {
                // With no session extra, null is passed on to InputTotalFragment.
                ExerciseSession session = (ExerciseSession) intent.getSerializableExtra(KEY_BUNDLE_RUN_CONTENTS);
                fragment = InputTotalFragment.newInstance(session);
            }
            showFragment(R.id.layout_content, fragment);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcast on every start with true; MainActivity sends the same intent built with false.
        Intent intent = RunManager.locationPrepareIntent(true);
        sendBroadcast(intent);
    }
}
