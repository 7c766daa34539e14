/*
 * Lets the user set a base BPM on a graph and then moves on to curve editing. A BpmCursor built
 * from the session drives the graph, and its bpmBase is saved and restored across recreation. The
 * Next button copies that value into the session. While the tutorial preference is set, a tutorial
 * dialog is placed at the base line after the first layout pass. Cancelling it clears the
 * preference.
 */
package com.renvetro.btsport.fragment.run;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.BpmBaseTutorialDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.BpmCursor;
import com.renvetro.btsport.view.graph.BpmGraphView;

public class BpmBaseLineFragment extends BaseRunFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The session is stored under the key that BaseRunFragment.onActivityCreated reads into
     * runContents.
     */
    public static BpmBaseLineFragment newInstance(ExerciseSession contents) {
        BpmBaseLineFragment fragment = new BpmBaseLineFragment();
        Bundle args = new Bundle();
        args.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", contents);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bpm_base_line, container, false);
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// After going back, the item is still passed to the superclass, and its result is
			// returned.
			goBack();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCancel(BaseDialogFragment dialog) {
		super.onCancel(dialog);
		// Cancelling the tutorial turns the flag off, so the dialog is not shown on later visits.
		AppPreferences.setNeedTutorialBpmBase(getContext(), false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHomeButtonEnabled(true);
		setActionBarTitleRes(R.string.actionbar_title_modify_base);

		final BpmGraphView graphView = (BpmGraphView)findViewByIdInRoot(R.id.view_graph);
		if (graphView != null) {
			BpmCursor cursor = new BpmCursor(runContents);
			// A base saved in onSaveInstanceState replaces the session's value. This keeps an
			// adjustment not yet confirmed with Next across recreation.
			if (savedInstanceState != null && savedInstanceState.containsKey("BpmBaseLineFragment.BUNDLE_KEY_BASE_BPM")) {
				cursor.bpmBase = savedInstanceState.getInt("BpmBaseLineFragment.BUNDLE_KEY_BASE_BPM");
			}
			graphView.setGraphEngine(cursor);
			Button btnRun = (Button)findViewByIdInRoot(R.id.button_next);
			if (btnRun != null) {
				btnRun.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cursor is read from the graph at click time, so any dragging done
						// since setup is picked up.
						BpmCursor cursor = (BpmCursor)graphView.getGraphEngine();
						runContents.bpmBase = cursor.bpmBase;
						// The new base is written before the session's points are cleared, and
						// only then is the session sent to the curve editor.
						runContents.clearPoints();
						notifyCurveEdit(runContents);
					}
				});
			}
		}
		if (AppPreferences.isNeedTutorialBpmBase(getContext())) {
			View view = getView();
			if (view != null) {
				// The tutorial waits for layout, because it needs the graph's base line position
				// and the root view's height.
				view.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final BpmGraphView graphView = (BpmGraphView)findViewByIdInRoot(R.id.view_graph);
		if (graphView != null) {
			BpmCursor cursor = (BpmCursor) graphView.getGraphEngine();
			// The cast relies on the engine being the BpmCursor set in onActivityCreated.
			outState.putInt("BpmBaseLineFragment.BUNDLE_KEY_BASE_BPM", cursor.bpmBase);
		}
	}

	@Override
	public void onGlobalLayout() {
		View view = getView();
		if (view != null) {
			// The listener removes itself first, so the tutorial is set up once per registration
			// even though layout passes repeat.
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			final BpmGraphView graphView = (BpmGraphView)findViewByIdInRoot(R.id.view_graph);
			if (graphView != null && graphView.getGraphEngine() != null) {
				BpmCursor cursor = (BpmCursor) graphView.getGraphEngine();
				float baseLineY = cursor.getBpmY(getContext(), graphView);
				WindowManager windowManager = getBaseActivity().getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				Point displaySize = new Point();
				display.getSize(displaySize);
				BpmBaseTutorialDialogFragment animator =  DialogFragmentManager.createFragment(BpmBaseTutorialDialogFragment.class, this);
				// From Lollipop on, the top point is the display height minus the view height. For
				// example, 1920 − 1680 gives 240. Older versions pass the view height itself.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					animator.setTopPoint(displaySize.y - view.getHeight());
				} else {
					animator.setTopPoint(view.getHeight());
				}
				// The dialog gets the base line's Y in the graph, as computed by the cursor for
				// this view.
				animator.setBaseLineY(baseLineY);
				showDialog(animator);
			}
		}

	}
}
