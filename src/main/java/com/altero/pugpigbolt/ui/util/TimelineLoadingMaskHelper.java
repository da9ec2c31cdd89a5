/*
 * Covers a view with an opaque mask that swallows touches and animates the gradient radii of the
 * backgrounds inside it while content loads. startAnimating shows the mask and, on the next pass
 * of the view's message queue, starts one looping animator. stopAnimating fades the mask out and
 * drops the animator. pause and resume hold it across the host's lifecycle, and the paused flag is
 * remembered for an animator not yet created. After destroy the posted work and update callbacks
 * do nothing, but startAnimating and stopAnimating must not be called.
 */
package com.altero.pugpigbolt.ui.util;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigbolt.App;

public class TimelineLoadingMaskHelper {
	private ValueAnimator loadingMaskAnimator;
	private View loadingIndicator;
	private boolean isPaused = false;


	public TimelineLoadingMaskHelper(View loadingIndicator, int maskColor) {
		this.loadingIndicator = loadingIndicator;
		loadingIndicator.setBackgroundColor(maskColor);
		// Returning true consumes every touch, so while visible the mask stops taps and scrolls
		// from reaching the views beneath it.
		loadingIndicator.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}


	public void destroy() {
		if (loadingMaskAnimator != null) {
			loadingMaskAnimator.removeAllUpdateListeners();
			loadingMaskAnimator.cancel();
			loadingMaskAnimator = null;
		}
		loadingIndicator = null;
	}

	public void pause() {
		isPaused = true;
		if (loadingMaskAnimator != null) {
			loadingMaskAnimator.pause();
		}
	}

	public void resume() {
		isPaused = false;
		if (loadingMaskAnimator != null) {
			loadingMaskAnimator.resume();
		}
	}

	public void startAnimating() {
		// Cancels a running fade from stopAnimating without its end callback, so the mask stays shown
		loadingIndicator.animate().setListener(null).cancel();
		loadingIndicator.setAlpha(1);
		loadingIndicator.setVisibility(View.VISIBLE);
		loadingIndicator.post(new Runnable() {
			@Override
			public void run() {
				if (loadingIndicator == null) {
					return;
				}

				// Repeated calls while the mask is up keep the running animator instead of
				// stacking a second one on the same drawables.
				if (loadingMaskAnimator != null) {
					return;
				}
				// The radius runs from 1 to the screen height in 2000 ms and back again, forever;
				// on a 2000 px tall screen it is about 1000 one second into each half.
				loadingMaskAnimator = ValueAnimator.ofFloat(1, (float)App.getDevice().getScreenHeight());
				loadingMaskAnimator.setDuration(2000);
				loadingMaskAnimator.setRepeatMode(ValueAnimator.REVERSE);
				loadingMaskAnimator.setRepeatCount(ValueAnimator.INFINITE);
				loadingMaskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (loadingIndicator == null) {
							return;
						}

						// grow the radius of every gradient background inside the mask's first child
						ViewGroup child = (ViewGroup)((ViewGroup)loadingIndicator).getChildAt(0);
						for (int i = 0; i < child.getChildCount(); i++) {
							Drawable drawable = child.getChildAt(i).getBackground();
							if (drawable instanceof GradientDrawable) {
								((GradientDrawable)drawable).setGradientRadius((Float)animation.getAnimatedValue());
							}
						}
					}
				});
				loadingMaskAnimator.start();

				// Applies a pause that was requested before this runnable got to run.
				if (isPaused) {
					pause();
				}
			}
		});
	}

	public void stopAnimating() {
		// The mask is already hidden, so there is nothing to fade.
		if (loadingIndicator.getVisibility() == View.GONE) {
			return;
		}

		loadingIndicator.animate().alpha(0).setListener(new AnimatorListener() {
			@Override
			public void onAnimationFinish() {
				if (loadingMaskAnimator != null) {
					loadingMaskAnimator.pause();
					loadingMaskAnimator.removeAllUpdateListeners();
					loadingMaskAnimator = null;
				}

				if (loadingIndicator != null) {
					loadingIndicator.setVisibility(View.GONE);
				}
			}
		}).start();
	}
}
