/*
 * onCreateDialog looks up the hand and the two swipe images in the contentView that the base
 * inflated. positionContent, run from onShow, places them around a base line computed from the top
 * point plus the offset given to setBaseLineY. It then starts a BaseLineAnimator on the hand that
 * plays an up animation and then a down one in each cycle. If an end is ever forwarded, the outer
 * listener taps contentView, which closes the overlay through the base onClick.
 */
package com.renvetro.btsport.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renvetro.audio.jram.R;

/**
 * Overlay with a hand moving up and down at a base line and swipe marks beside it, looping until
 * onDestroyView() cancels it.
 */
public class BpmBaseTutorialDialogFragment extends BaseTutorialDialogFragment {
	private final static String BUNDLE_KEY_BPM_BASE_LINE_Y
			= "BpmBaseTutorialDialogFragment.BUNDLE_KEY_BPM_BASE_LINE_Y";

	private ImageView handImage;
	private ImageView swipeTopImage;
	private ImageView swipeBottomImage;
	private BaseLineAnimator baseLineAnimator;

	public class BaseLineAnimator extends LoopAnimationListener {
		public BaseLineAnimator(View view, int repeatLimit
				, Animation.AnimationListener listener) {
			super(view, repeatLimit, listener);
		}

		@Override
		public synchronized void startNextCycle() {
			final View view = this.view.get();
			// If the hand view has been collected or the loop cancelled, no animation starts and
			// no end is forwarded, so the loop stops silently.
			if (view != null && !cancelled) {
				Animation animation = AnimationUtils.loadAnimation(getContext()
						, R.anim.animation_up_alpha);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						synchronized (this) {
							if (cancelled)
								return;
							View view = BaseLineAnimator.this.view.get();
							if (view != null) {
								Animation next = AnimationUtils.loadAnimation(getContext()
										, R.anim.animation_down_alpha);
								// The down animation reports to this animator, so its end passes
								// through LoopAnimationListener.onAnimationEnd, which begins the
								// next cycle.
								next.setAnimationListener(BaseLineAnimator.this);
								view.startAnimation(next);
							}
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// Do nothing.
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// Do nothing.
					}
				});
				view.startAnimation(animation);
				if (listener != null)
					listener.onAnimationStart(animation);
			}
		}
	}

	public void setBaseLineY(float y) {
		getArguments().putFloat(BUNDLE_KEY_BPM_BASE_LINE_Y, y);
	}

	private float getBaseLineY() {
		return getArguments().getFloat(BUNDLE_KEY_BPM_BASE_LINE_Y, 0);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_bpm_base_line_tutorial;
	}

	@Override
	void positionContent() {
		int height = contentView.getHeight();
		float margin = getContext().getResources()
				.getDimension(R.dimen.layout_margin_large);
		int base = getTopPoint();
		// Below Lollipop the top point is counted from the bottom: a content height of 1920 and a
		// point of 300 give 1620.
		int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? base : (height - base);
		// baseLineY is the base line's Y in content coordinates.
		float baseLineY = top + getBaseLineY();

		View area;
		area = contentView.findViewById(R.id.layout_imageView_parts_swipe_top_area);
		// Each swipe area sits left of the content's edge by one and a half image widths plus the
		// margin: a 40-pixel image and a 16-pixel margin give -76.
		area.setX(0.0f
				- (swipeTopImage.getWidth() + swipeTopImage.getWidth() / 2.0f + margin));
		area.setY(baseLineY
				- (area.getHeight() / 2.0f + swipeTopImage.getHeight() / 2.0f + margin));
		area = contentView.findViewById(R.id.layout_imageView_parts_swipe_bottom_area);
		area.setX(0.0f
				- (swipeBottomImage.getWidth() + swipeBottomImage.getWidth() / 2.0f + margin));
		area.setY(baseLineY
				- area.getHeight() / 2.0f + swipeBottomImage.getHeight() / 2.0f + margin);

		area = contentView.findViewById(R.id.layout_imageView_parts_hand_area);
		area.setX(0.0f);
		// Equals baseLineY - areaHeight/2 + handHeight/2; 500, 200 and 80 give 440.
		area.setY(baseLineY
				- (area.getHeight() / 2.0f - handImage.getHeight() / 2.0f));

		baseLineAnimator
				= new BaseLineAnimator(handImage, LoopAnimationListener.REPEAT_FOREVER
				, new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				contentView.callOnClick();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing.
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Do nothing.
			}
		});

		baseLineAnimator.startNextCycle();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (contentView != null) {
			handImage = contentView.findViewById(R.id.imageView_parts_hand);
			swipeTopImage = contentView.findViewById(R.id.imageView_parts_swipe_top);
			swipeBottomImage
					= contentView.findViewById(R.id.imageView_parts_swipe_bottom);
		}

		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		baseLineAnimator.cancel();
	}
}
