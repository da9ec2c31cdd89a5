package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Job 10: the story navigator, shown by a test host (nothing in the app opens it).
@RunWith(RobolectricTestRunner.class)
public class NavigatorFragmentTest
{
	@Test
	public void listsNumberedStoriesHighlightsCurrentAndReportsTapThenCloses()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The bottom sheet needs a Material theme, whatever the manifest gives the host
		activity.setTheme(R.style.Theme_MaterialComponents_Light);

		List<Story> stories = Arrays.asList(new Story("https://localhost:8765/a.html"),
			new Story("https://localhost:8765/b.html"), new Story("https://localhost:8765/c.html"));
		List<String> events = new ArrayList<>();
		List<Story> selected = new ArrayList<>();
		NavigatorFragment navigator = new NavigatorFragment();
		navigator.setItems(stories, 1);
		navigator.setEventListener(new NavigatorFragment.EventListener()
		{
			@Override public void onClose() { events.add("close"); }
			@Override public void onOpen() { events.add("open"); }
			@Override public void onSelected(Story story, int flatPosition)
			{
				events.add("selected " + flatPosition);
				selected.add(story);
			}
		});
		navigator.showNow(activity.getSupportFragmentManager(), "navigator");
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = navigator.requireView().findViewById(R.id.navigator_recyclerview);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1000, list.getMeasuredHeight());
		assertEquals(3, list.getAdapter().getItemCount());
		for (int position = 0; position < 3; position++)
		{
			View item = list.findViewHolderForAdapterPosition(position).itemView;
			assertEquals(String.valueOf(position + 1), ((TextView) item.findViewById(R.id.title_label)).getText().toString());
			View highlight = item.findViewById(R.id.selected_highlight);
			if (position == 1) { assertNotNull(highlight.getBackground()); } else { assertNull(highlight.getBackground()); }
		}

		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("open", "selected 2", "close"), events);
		assertSame(stories.get(2), selected.get(0));
		assertFalse(navigator.isAdded());
	}
}
