/*
 * onCreateDialog takes the hand and ripple images from the base's contentView. positionContent,
 * run from onShow, centres the ripple area on a point at the top point plus the offset from
 * setFavoriteAreaY, and aligns the hand area with it. It then starts a FavoriteRippleAnimator
 * whose cycle hides the ripple, plays a tap on the hand, then shows the ripple and grows it. If an
 * end is ever forwarded, its outer listener taps contentView, which closes the overlay.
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

import java.lang.ref.WeakReference;

/**
 * Overlay with a hand tapping at three quarters of the width, followed by a ripple, looping until
 * onDestroyView() cancels it.
 */
public class BpmFavoriteTutorialDialogFragment extends BaseTutorialDialogFragment {
	private final static String BUNDLE_KEY_FAVORITE_AREA_Y
			= "BpmBaseTutorialDialogFragment.BUNDLE_KEY_FAVORITE_AREA_Y";

	private FavoriteRippleAnimator rippleAnimator;
	private ImageView handImage;
	private ImageView rippleImage;

	public class FavoriteRippleAnimator extends LoopAnimationListener {
		public WeakReference<View> rippleView;

		public FavoriteRippleAnimator(View view, View rippleView, int repeatLimit
				, Animation.AnimationListener listener) {
			super(view, repeatLimit, listener);
			this.rippleView = new WeakReference<>(rippleView);
		}

		@Override
		public synchronized void startNextCycle() {
			final View view = this.view.get();
			final View rippleView = this.rippleView.get();
			// Both views are needed; if either has been collected or the loop was cancelled, the
			// cycle does not start and nothing is forwarded.
			if (view != null && rippleView != null && !cancelled) {
				//
				// リップルを隠しておき、タッチのモーションが終わったところで表示する。
				//
				rippleView.setVisibility(View.INVISIBLE);

				Animation animation = AnimationUtils.loadAnimation(getContext()
														   , R.anim.animation_zoom_in);
				// Reverse mode with one repeat plays the zoom once forward and once back, each
				// pass taking 200 ms, so the tap lasts 400 ms.
				animation.setRepeatMode(Animation.REVERSE);
				animation.setRepeatCount(1);
				animation.setDuration(200);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Do nothing.
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						synchronized (this) {
							if (cancelled)
								return;

							View rippleView = FavoriteRippleAnimator.this.rippleView.get();
							if (rippleView != null) {
								rippleView.setVisibility(View.VISIBLE);
								Animation next
										= AnimationUtils.loadAnimation(
										getContext(), R.anim.animation_zoom_in_alpha);
								// The ripple animation reports to this animator, so its end goes
								// through LoopAnimationListener.onAnimationEnd and starts the next
								// cycle.
								next.setAnimationListener(FavoriteRippleAnimator.this);
								rippleView.startAnimation(next);
							}
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// Do nothing.
					}
				});

				// The outer listener is told that the cycle started, and is given the hand
				// animation.
				view.startAnimation(animation);
				if (listener != null)
					listener.onAnimationStart(animation);
			}
		}
	}

	public void setFavoriteAreaY(float y) {
		getArguments().putFloat(BUNDLE_KEY_FAVORITE_AREA_Y, y);
	}

	private float getFavoriteAreaY() {
		return getArguments().getFloat(BUNDLE_KEY_FAVORITE_AREA_Y, 0);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_bpm_favorite_tutorial;
	}

	@Override
	void positionContent() {
		int width = contentView.getWidth();
		int height = contentView.getHeight();
		int centerX = width / 2;
		int base = getTopPoint();
		// Same rule as the base line tutorial: below Lollipop the point is counted up from the
		// bottom.
		int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? base : (height - base);
		float favoriteY = top + getFavoriteAreaY();

		View area;
		// Midway between the centre and the right edge: a width of 1080 gives centerX 540 and
		// favoriteX 810.
		int favoriteX = centerX + centerX / 2;

		area = contentView.findViewById(R.id.layout_parts_hand_area);
		// Integer halves truncate: favoriteX 810, an area width of 200 and a hand width of 80 give
		// 750, and odd sizes lose half a pixel.
		area.setX(favoriteX - area.getWidth() / 2 + handImage.getWidth() / 2);
		area.setY(favoriteY - area.getHeight() / 2 + handImage.getHeight() / 2);

		area = contentView.findViewById(R.id.layout_parts_ripple_area);
		// The ripple area is centred on (favoriteX, favoriteY).
		area.setX(favoriteX - area.getWidth() / 2);
		area.setY(favoriteY - area.getHeight() / 2);

		rippleAnimator
				= new FavoriteRippleAnimator(handImage, rippleImage
						, LoopAnimationListener.REPEAT_FOREVER, new Animation.AnimationListener() {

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

		rippleAnimator.startNextCycle();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (contentView != null) {
			handImage = contentView.findViewById(R.id.imageView_parts_hand);
			rippleImage = contentView.findViewById(R.id.imageView_parts_ripple);
		}

		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		rippleAnimator.cancel();
	}
}
