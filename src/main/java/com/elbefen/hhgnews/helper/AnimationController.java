/*
 * Runs alpha animations on a view and keeps its visibility in step: fadeIn shows the view before
 * it fades in, and fadeOut hides it when the fade ends.
 */
package com.elbefen.hhgnews.helper;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 视图动画: fades a view in or out over durationMillis after delayMillis.
 */
public class AnimationController {

	public void fadeIn(View view, long durationMillis, long delayMillis) {
		// The view is made visible first, or a hidden view would animate unseen.
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(durationMillis);
		animation.setStartOffset(delayMillis);
		view.startAnimation(animation);
	}

	public void fadeOut(final View view, long durationMillis, long delayMillis) {
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(durationMillis);
		animation.setStartOffset(delayMillis);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// An alpha animation leaves visibility as it was, so the view is set GONE here;
				// until then, the delay included, it stays shown.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}
}
