/*
 * Exercises the app's ViewPager subclass: three blank pages in a plain Activity, under a plain
 * Application instead of the manifest's. Swipes are built as down, move, move, up touch events,
 * and the SwipeListener logs each swipe's direction and page indices. The tests cover a swipe each
 * way, a short drag that stays on its page followed by a change made in code, and a pager with
 * scrolling turned off.
 */
package com.altero.pugpigbolt.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewPagerTest
{
	/**
	 * Entries read "left <from>><to>" or "right <from>><to>", in the order reported.
	 */
	private final List<String> swipes = new ArrayList<>();
	private ViewPager pager;

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount() { return 3; }

			@Override
			public boolean isViewFromObject(View view, Object object) { return view == object; }

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		pager.setSwipeListener(new ViewPager.SwipeListener()
		{
			@Override
			public void onPageSwipeLeft(int fromPage, int toPage) { swipes.add("left " + fromPage + ">" + toPage); }

			@Override
			public void onPageSwipeRight(int fromPage, int toPage) { swipes.add("right " + fromPage + ">" + toPage); }
		});
		// ViewPager only creates its pages once attached to a window and laid out.
		activity.setContentView(pager);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leftSwipeGoesToNextPageAndRightSwipeComesBack()
	{
		// The finger moves from near the right edge to 20 px from the left: a left swipe, from
		// page 0 to page 1.
		swipe(pager.getWidth() - 20, 20);
		assertEquals(1, pager.getCurrentItem());

		swipe(20, pager.getWidth() - 20);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(Arrays.asList("left 0>1", "right 1>0"), swipes);
	}

	@Test
	public void aDragReleasedOnItsPageLeavesNoSwipeForACodeChange()
	{
		// A 20 px drag stays on page 0, and the setCurrentItem call after it must not be logged as
		// a swipe.
		swipe(200, 180);
		assertEquals(0, pager.getCurrentItem());

		pager.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(swipes.isEmpty());
	}

	@Test
	public void lockedPagerDoesNotScroll()
	{
		pager.setScrollingEnabled(false);

		swipe(pager.getWidth() - 20, 20);

		assertEquals(0, pager.getCurrentItem());
		// scrollX staying 0 shows the locked pager didn't move even part way.
		assertEquals(0, pager.getScrollX());
		assertTrue(swipes.isEmpty());
	}

	// A quick finger movement from fromX to toX: down, two moves, up.
	private void swipe(float fromX, float toX)
	{
		// All four events share one down time and are 20 ms apart, 60 ms in all, which makes the
		// movement quick.
		long downTime = SystemClock.uptimeMillis();
		send(downTime, 0, MotionEvent.ACTION_DOWN, fromX);
		send(downTime, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		send(downTime, 40, MotionEvent.ACTION_MOVE, toX);
		send(downTime, 60, MotionEvent.ACTION_UP, toX);
	}

	private void send(long downTime, long offset, int action, float x)
	{
		// Every event sits at y 400 with no meta state; recycle returns it to MotionEvent's pool
		// after dispatch.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + offset, action, x, 400, 0);
		pager.dispatchTouchEvent(event);
		event.recycle();
	}
}
