/*
 * Shows NavigatorFragment as a bottom sheet in a bare FragmentActivity and inspects its
 * RecyclerView rows. The first test checks three things: rows are numbered from 1, only the
 * current index is highlighted, and tapping a row reports open, selected and close in that order
 * before the sheet goes away. The second test serves PNG thumbnails from a MockWebServer, one of
 * them a second late. It then rebinds rows by hand to check that a thumbnail only lands on the row
 * currently bound to its story.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

// The story navigator, shown by a test host (nothing in the app opens it).
@RunWith(RobolectricTestRunner.class)
public class NavigatorFragmentTest
{
	/** Shows the navigator in a test host and lays out its list. */
	private static RecyclerView show(NavigatorFragment navigator)
	{
		// No RecyclerView rows exist until layout, so the list is measured at 1000 wide, at most
		// 400 tall, and laid out before tests look up view holders.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The bottom sheet needs a Material theme, whatever the manifest gives the host
		activity.setTheme(R.style.Theme_MaterialComponents_Light);
		navigator.showNow(activity.getSupportFragmentManager(), "navigator");
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = navigator.requireView().findViewById(R.id.navigator_recyclerview);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1000, list.getMeasuredHeight());
		return list;
	}

	@Test
	public void listsNumberedStoriesHighlightsCurrentAndReportsTapThenCloses()
	{
		List<Story> stories = Arrays.asList(new Story("https://localhost:8765/a.html"),
			new Story("https://localhost:8765/b.html"), new Story("https://localhost:8765/c.html"));
		List<String> events = new ArrayList<>();
		List<Story> selected = new ArrayList<>();
		NavigatorFragment navigator = new NavigatorFragment();
		// Index 1 makes the second story current, so only its row gets a highlight background.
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
		RecyclerView list = show(navigator);
		assertEquals(3, list.getAdapter().getItemCount());
		for (int position = 0; position < 3; position++)
		{
			View item = list.findViewHolderForAdapterPosition(position).itemView;
			// Titles are the 1-based position, so "1", "2", "3".
			assertEquals(String.valueOf(position + 1), ((TextView) item.findViewById(R.id.title_label)).getText().toString());
			View highlight = item.findViewById(R.id.selected_highlight);
			if (position == 1) { assertNotNull(highlight.getBackground()); } else { assertNull(highlight.getBackground()); }
		}

		// Tapping the third row reports flat position 2.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// "open" comes from showing the sheet; the tap reports the selection, then the close.
		assertEquals(Arrays.asList("open", "selected 2", "close"), events);
		assertSame(stories.get(2), selected.get(0));
		assertFalse(navigator.isAdded());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRecycledRowShowsOnlyItsOwnStorysThumbnail() throws Exception
	{
		// One 2×2 PNG is encoded once. Each response gets a clone because reading a Buffer empties
		// it.
		Buffer png = new Buffer();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
		MockWebServer images = new MockWebServer();
		images.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				MockResponse image = new MockResponse().setBody(png.clone());
				// Delaying slow.png by 1 s keeps its load pending while its row is rebound below.
				return request.getPath().equals("/slow.png") ? image.setBodyDelay(1, TimeUnit.SECONDS) : image;
			}
		});
		images.start();
		NavigatorFragment navigator = new NavigatorFragment();
		// A thumbnail URL follows the page URL after a space; the third story has none.
		navigator.setItems(Arrays.asList(new Story("https://localhost:8765/a.html " + images.url("/a.png")),
			new Story("https://localhost:8765/b.html " + images.url("/slow.png")), new Story("https://localhost:8765/c.html")), 0);
		RecyclerView list = show(navigator);
		ImageView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image);
		ImageView second = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image);
		// Waits up to 300 × 10 ms for the first row's thumbnail.
		for (int i = 0; i < 300 && first.getDrawable() == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Drawable shown = first.getDrawable();
		assertNotNull(shown);

		// The row still waiting for the slow thumbnail is recycled for the first story, whose thumbnail is cached
		list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(1), 0);
		// 1.5 s is longer than the 1 s delay, so the slow image has arrived by now. The rebound
		// row must still show the first story's drawable, the same object as before.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, second.getDrawable());

		// A row recycled for a story without a thumbnail no longer shows the one before
		list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(0), 2);
		// Rebinding to a story with no thumbnail clears the image at once, without waiting for a
		// load.
		assertNull(first.getDrawable());
		images.shutdown();
	}
}
