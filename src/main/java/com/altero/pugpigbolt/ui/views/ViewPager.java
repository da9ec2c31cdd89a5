/*
 * Adds a switch to the support ViewPager that blocks both user and programmatic scrolling, and
 * reports each page selection while telling a swipe apart from other page changes. Touch handlers
 * record the finger's X on down and on each move or up. The page change callback compares those
 * values to label a one-page change as a left or right swipe. The positions are cleared after each
 * selection and on finger up. currentPosition holds the last selected page, so the swipe callbacks
 * receive the old and new pages.
 */
package com.altero.pugpigbolt.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.altero.pugpigbolt.util.IRunnableWith;

public class ViewPager extends androidx.viewpager.widget.ViewPager {
	private int currentPosition;
	private float endSwipeX;
    private IRunnableWith<Integer> pageSelectedListener = null;
	private boolean scrollingEnabled = true;
	private float startSwipeX;
    private SwipeListener swipeListener = null;

	public ViewPager(Context context) {
		super(context);
		init();
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public interface SwipeListener {
		void onPageSwipeLeft(int fromPage, int toPage);
		void onPageSwipeRight(int fromPage, int toPage);
	}

    private void init() {
		addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
                if (pageSelectedListener != null) {
                    pageSelectedListener.run(position);
                }

                if (swipeListener != null) {
					// A positive diff means the finger travelled left: a down at x 600 and an up
					// at x 150 give 450, and with currentPosition 2 and position 3
					// onPageSwipeLeft(2, 3) is called. A jump of two pages, or a direction that
					// does not match the change, reports no swipe.
					float diff = startSwipeX - endSwipeX;

					startSwipeX = endSwipeX = 0;
					if (diff > 0 && currentPosition == position - 1) {
						swipeListener.onPageSwipeLeft(currentPosition, position);
					}
					else if (diff < 0 && currentPosition == position + 1) {
						swipeListener.onPageSwipeRight(currentPosition, position);
					}
				}

				currentPosition = position;
			}
		});
    }

	private void trackSwipe(MotionEvent event) {
    	switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startSwipeX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				endSwipeX = event.getX();
   				break;
		}
	}

	/**
	 * Clears the positions once the finger is up, after any page change it made was reported, so a
	 * released drag that changed no page reports no swipe for a later programmatic change.
	 */
	private void endSwipe(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			startSwipeX = endSwipeX = 0;
		}
	}

	public boolean isScrollingEnabled() {
		return scrollingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		trackSwipe(event);
		// The touch is still recorded when scrolling is disabled, but then super never sees it and
		// false is returned.
		boolean intercepted = scrollingEnabled && super.onInterceptTouchEvent(event);
		endSwipe(event);
		return intercepted;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		boolean wasScrollingEnabled = scrollingEnabled;
		// Scrolling is enabled for the resize because super can realign the current page through
		// scrollTo, which the override below would otherwise ignore.
		scrollingEnabled = true;
		super.onSizeChanged(w, h, oldw, oldh);
		scrollingEnabled = wasScrollingEnabled;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		trackSwipe(event);
		boolean handled = scrollingEnabled && super.onTouchEvent(event);
		endSwipe(event);
		return handled;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollingEnabled) {
			super.scrollTo(x, y);
		}
	}

	public void setPageSelectedListener(IRunnableWith<Integer> pageSelectedListener) {
		this.pageSelectedListener = pageSelectedListener;
	}

	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}

	public void setSwipeListener(SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}
}
