/*
 * Shows a full-screen transparent overlay whose layout comes from the subclass and is inflated
 * into contentView. Placing its parts is deferred to positionContent, which runs from onShow once
 * the window is shown. A tap anywhere on the overlay, or a cancel, reports a cancel to the
 * manager's listener before the dialog closes. LoopAnimationListener repeats animations: a
 * subclass's startNextCycle runs one cycle whose last animation reports back to it, and
 * onAnimationEnd then either starts another cycle or hands the end to an outer listener.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.renvetro.audio.jram.R;

import java.lang.ref.WeakReference;

public abstract class BaseTutorialDialogFragment extends BaseDialogFragment
		implements DialogInterface.OnShowListener, View.OnClickListener {
	private final static String BUNDLE_KEY_LAYOUT_TOP_POINT
			= "BaseTutorialDialogFragment.BUNDLE_KEY_LAYOUT_TOP_POINT";
	protected abstract int getLayoutResId();
	abstract void positionContent();

	protected View contentView;

	public static class LoopAnimationListener implements Animation.AnimationListener {
		public static int REPEAT_FOREVER = -1;

		public WeakReference<View> view;
		public Animation.AnimationListener listener;
		public int iterations;
		public int repeatLimit;
		public boolean cancelled;

		public LoopAnimationListener(View view, int repeatLimit
				, Animation.AnimationListener listener) {
			this.view = new WeakReference<>(view);
			this.repeatLimit = repeatLimit;
			this.listener = listener;
		}

		public synchronized void cancel() {
			cancelled = true;
			View view = this.view.get();
			if (view != null)
				view.clearAnimation();
		}

		public synchronized void startNextCycle() {
			// Do nothing.
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Cycles repeat while iterations is below repeatLimit. With a limit of 2, the first
			// two ends start new cycles and the third forwards onAnimationEnd. REPEAT_FOREVER
			// repeats unless the loop is cancelled, and a cancelled loop forwards the end instead.
			if (repeatLimit == REPEAT_FOREVER || iterations < repeatLimit) {
				if (!cancelled) {
					iterations++;
					if (listener != null)
						listener.onAnimationRepeat(animation);
					startNextCycle();
					return;
				}
			}

			if (listener != null)
				listener.onAnimationEnd(animation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Do nothing.
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Do nothing.
		}
	}

	protected int getTopPoint() {
		return getArguments().getInt(BUNDLE_KEY_LAYOUT_TOP_POINT, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog_Transparent);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// contentView is set here; subclasses look up their views in it right after
		// super.onCreateDialog returns.
		contentView = View.inflate(getContext(), getLayoutResId(), null);
		contentView.setOnClickListener(this);
		dialog.setContentView(contentView);
		dialog.setOnShowListener(this);
		return dialog;
	}

	public void setTopPoint(int point) {
		getArguments().putInt(BUNDLE_KEY_LAYOUT_TOP_POINT, point);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// super.onCancel already reports a dismiss, so a cancel reaches the listener as onDismiss
		// and then onCancel.
		DialogFragmentManager.getInstance().notifyCancel(this);
	}

	@Override
	public void onClick(View v) {
		// DialogFragment.dismiss() does not call onCancel, so this call is the only report a tap
		// produces.
		DialogFragmentManager.getInstance().notifyCancel(this);
		dismiss();
	}

	@Override
	public void onShow(DialogInterface dialog) {
		positionContent();
	}
}
